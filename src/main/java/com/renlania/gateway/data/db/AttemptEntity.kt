package com.renlania.gateway.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a job also deletes all its attempts through the cascade.
 */
@Entity(
    tableName = "attempts",
    foreignKeys = [
        ForeignKey(
            entity = MessageEntity::class,
            parentColumns = ["jobId"],
            childColumns = ["jobId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("jobId"), Index("state")]
)
/**
 * One row per send attempt of a job; attemptId is the key and must be unique across jobs.
 */
data class AttemptEntity(
    @PrimaryKey val attemptId: String,
    val jobId: String,
    /** 1-based attempt number. */
    val number: Int,
    val state: AttemptState,
    val partCount: Int,
    /** SMS-capable SIM subscription used, if known. */
    val subscriptionId: Int?,
    val startedAt: Long,
    val submittedAt: Long? = null,
    val finishedAt: Long? = null,
    val errorCode: String? = null,
    /** Generic, privacy-safe description only; never message content. */
    val errorMessage: String? = null,
    /** Some parts submitted before a failure. */
    @ColumnInfo(defaultValue = "0") val partialSend: Boolean = false,
    /** User-initiated manual retry attempt. */
    @ColumnInfo(defaultValue = "0") val manual: Boolean = false,
    /** Whether the server was informed of this attempt's send result. */
    @ColumnInfo(defaultValue = "0")
    val deliveryReported: Boolean = false
)
