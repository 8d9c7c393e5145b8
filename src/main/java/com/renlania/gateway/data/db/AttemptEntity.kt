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
            parentColumns = ["job_id"],
            childColumns = ["job_id"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("job_id"), Index("state")]
)
/**
 * One row per send attempt of a job; attemptId is the key and must be unique across jobs.
 */
data class AttemptEntity(
    @PrimaryKey @ColumnInfo(name = "attempt_id") val attemptId: String,
    @ColumnInfo(name = "job_id") val jobId: String,
    /** 1-based attempt number. */
    val number: Int,
    val state: AttemptState,
    @ColumnInfo(name = "part_count") val partCount: Int,
    /** SMS-capable SIM subscription used, if known. */
    @ColumnInfo(name = "subscription_id") val subscriptionId: Int?,
    @ColumnInfo(name = "started_at") val startedAt: Long,
    @ColumnInfo(name = "submitted_at") val submittedAt: Long? = null,
    @ColumnInfo(name = "finished_at") val finishedAt: Long? = null,
    @ColumnInfo(name = "error_code") val errorCode: String? = null,
    /** Generic, privacy-safe description only; never message content. */
    @ColumnInfo(name = "error_message") val errorMessage: String? = null,
    /** Some parts submitted before a failure. */
    @ColumnInfo(name = "partial_send", defaultValue = "0") val partialSend: Boolean = false,
    /** User-initiated manual retry attempt. */
    @ColumnInfo(defaultValue = "0") val manual: Boolean = false,
    /** Whether the server was informed of this attempt's send result. */
    @ColumnInfo(name = "delivery_reported", defaultValue = "0")
    val deliveryReported: Boolean = false
)
