/*
 * Defines the Room row for the outbox table, one status event per eventId, and its unique index on
 * jobId and sequence allows at most one event per sequence number for each job.
 */
package com.renlania.gateway.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Персистентная очередь событий статуса к API.
 */
@Entity(
    tableName = "outbox",
    indices = [Index(value = ["jobId", "sequence"], unique = true)],
)
/**
 * Rows built without these fields start with tryCount 0, nextTryAt 0 and null lastError and
 * syncedAt.
 */
data class OutboxEntity(
    @PrimaryKey val eventId: String,
    val jobId: String,
    val attemptId: String,
    val sequence: Int,
    val status: String,
    // Готовый JSON payload события.
    val payload: String,
    val state: OutboxState,
    val createdAt: Long,
    val tryCount: Int = 0,
    val nextTryAt: Long = 0,
    val lastError: String? = null,
    val syncedAt: Long? = null,
)
