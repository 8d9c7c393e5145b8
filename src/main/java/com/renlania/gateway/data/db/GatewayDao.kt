/*
 * Room data access for the gateway store, covering messages, their send attempts, the parts of
 * each attempt, an outbox of sync events and an activity log. Suspend methods do single reads and
 * writes. Flow methods emit again whenever Room sees a write to any table their query reads, so
 * the message queries that count outbox rows also emit again on outbox writes. Several queries
 * match literal state strings such as 'pending', 'sending' and 'queued', so these queries only
 * find rows whose writers store exactly those values.
 */
package com.renlania.gateway.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface GatewayDao {
    @Insert
    suspend fun insertMessage(message: MessageEntity)

    @Update
    suspend fun updateMessage(message: MessageEntity)

    @Query("SELECT * FROM messages WHERE jobId = :jobId")
    suspend fun message(jobId: String): MessageEntity?

    @Query(
        """
        SELECT m.*,
               (SELECT COUNT(*) FROM outbox o WHERE o.jobId = m.jobId AND o.state = 'pending') AS syncPending
        FROM messages m
        ORDER BY m.updatedAt DESC
        """,
    )
    /**
     * syncPending is a correlated count of this message's outbox rows still in 'pending'. Two
     * unsynced events give 2 and a fully synced message gives 0. Rows come most recently updated
     * first.
     */
    fun observeMessages(): Flow<List<MessageWithSync>>

    @Query(
        """
        SELECT m.*,
               (SELECT COUNT(*) FROM outbox o WHERE o.jobId = m.jobId AND o.state = 'pending') AS syncPending
        FROM messages m WHERE m.jobId = :jobId
        """,
    )
    fun observeMessage(jobId: String): Flow<MessageWithSync?>

    /**
     * Only states that occur produce rows, so a state with no messages is absent rather than
     * reported as 0.
     */
    @Query("SELECT state AS state, COUNT(*) AS count FROM messages GROUP BY state")
    fun observeStateCounts(): Flow<List<StateCount>>

    @Insert
    suspend fun insertAttempt(attempt: AttemptEntity)

    @Update
    suspend fun updateAttempt(attempt: AttemptEntity)

    @Query("SELECT * FROM attempts WHERE attemptId = :attemptId")
    suspend fun attempt(attemptId: String): AttemptEntity?

    @Query("SELECT * FROM attempts WHERE attemptId = :attemptId")
    fun observeAttempt(attemptId: String): Flow<AttemptEntity?>

    /**
     * Attempts come back in attempt number order, so attempt 1 precedes attempt 2 regardless of
     * insertion order.
     */
    @Query("SELECT * FROM attempts WHERE jobId = :jobId ORDER BY number")
    fun observeAttempts(jobId: String): Flow<List<AttemptEntity>>

    @Insert
    suspend fun insertParts(parts: List<PartEntity>)

    @Update
    suspend fun updatePart(part: PartEntity)

    @Query("SELECT * FROM parts WHERE attemptId = :attemptId AND partIndex = :partIndex")
    suspend fun part(attemptId: String, partIndex: Int): PartEntity?

    @Query("SELECT * FROM parts WHERE attemptId = :attemptId ORDER BY partIndex")
    suspend fun parts(attemptId: String): List<PartEntity>

    // Parts carry no job id, so they are reached through their attempts.
    @Query(
        """
        SELECT p.* FROM parts p
        JOIN attempts a ON a.attemptId = p.attemptId
        WHERE a.jobId = :jobId
        ORDER BY a.number, p.partIndex
        """,
    )
    fun observeParts(jobId: String): Flow<List<PartEntity>>

    @Insert
    suspend fun insertOutbox(event: OutboxEntity)

    @Update
    suspend fun updateOutbox(event: OutboxEntity)

    @Query("SELECT * FROM outbox WHERE eventId = :eventId")
    suspend fun outboxEvent(eventId: String): OutboxEntity?

    @Query("SELECT createdAt FROM outbox WHERE jobId = :jobId ORDER BY sequence DESC LIMIT 1")
    suspend fun lastOutboxCreatedAt(jobId: String): Long?

    @Query("SELECT * FROM outbox WHERE state = 'pending' ORDER BY createdAt")
    suspend fun pendingOutbox(): List<OutboxEntity>

    @Query("SELECT COUNT(*) FROM outbox WHERE state = 'pending'")
    fun observePendingOutboxCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM outbox WHERE jobId = :jobId AND state = 'pending'")
    suspend fun pendingOutboxCount(jobId: String): Int

    /**
     * MIN over zero pending rows is SQL NULL, which arrives as a null Long, so null means no
     * pending outbox row exists.
     */
    @Query("SELECT MIN(nextTryAt) FROM outbox WHERE state = 'pending'")
    suspend fun nextOutboxDueAt(): Long?

    @Query("SELECT * FROM outbox WHERE jobId = :jobId ORDER BY sequence")
    fun observeOutbox(jobId: String): Flow<List<OutboxEntity>>

    @Query("SELECT * FROM attempts WHERE state = 'sending'")
    suspend fun sendingAttempts(): List<AttemptEntity>

    /**
     * Picks the single oldest queued message by createdAt, giving first-in first-out order, or
     * null when nothing is queued.
     */
    @Query(
        """
        SELECT * FROM messages
        WHERE state = 'queued'
        ORDER BY createdAt
        LIMIT 1
        """,
    )
    suspend fun nextQueued(): MessageEntity?

    @Query("SELECT jobId, claimToken FROM messages WHERE state = 'queued'")
    suspend fun queuedClaims(): List<HeldClaim>

    @Insert
    suspend fun insertActivity(activity: ActivityEntity)

    /**
     * Newest entries come first because activity ids autoincrement.
     */
    @Query("SELECT * FROM activity ORDER BY id DESC LIMIT :limit")
    fun observeActivity(limit: Int): Flow<List<ActivityEntity>>

    /**
     * Keeps the 200 highest ids and deletes the rest. With 250 rows it deletes the 50 lowest ids,
     * and with 200 or fewer rows it deletes nothing.
     */
    @Query(
        "DELETE FROM activity WHERE id NOT IN (SELECT id FROM activity ORDER BY id DESC LIMIT 200)",
    )
    suspend fun trimActivity()
}
