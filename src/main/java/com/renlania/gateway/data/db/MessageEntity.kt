package com.renlania.gateway.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Локальная запись сообщения и его текущего состояния.
 */
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey val jobId: String,
    val recipient: String,
    val body: String,
    val claimToken: String,
    val state: MessageState,
    val createdAt: Long,
    val updatedAt: Long,
    val sentAt: Long? = null,
    val deliveredAt: Long? = null,
    val errorCode: String? = null,
    val errorMessage: String? = null,
    val currentAttemptId: String? = null,
    val attemptCount: Int = 0,
    // Сколько раз сообщение было передано в SmsManager.
    val submittedCount: Int = 0,
    // Монотонный (только вперёд) счётчик применённых локально событий для этой job.
    val eventSeq: Int = 0,
    // UI-флаг: ручной retry из состояния unknown.
    val manualRetry: Boolean = false,
)
