package com.renlania.gateway.data

import androidx.room.withTransaction
import com.renlania.gateway.api.ClaimRenewal
import com.renlania.gateway.api.PartResult
import com.renlania.gateway.api.RemoteJob
import com.renlania.gateway.api.StatusUpdate
import com.renlania.gateway.api.StatusValues
import com.renlania.gateway.api.gatewayJson
import com.renlania.gateway.core.Clock
import com.renlania.gateway.core.toIsoUtc
import com.renlania.gateway.data.db.ActivityEntity
import com.renlania.gateway.data.db.ActivityLevel
import com.renlania.gateway.data.db.AttemptEntity
import com.renlania.gateway.data.db.AttemptState
import com.renlania.gateway.data.db.GatewayDatabase
import com.renlania.gateway.data.db.MessageEntity
import com.renlania.gateway.data.db.MessageState
import com.renlania.gateway.data.db.MessageWithSync
import com.renlania.gateway.data.db.OutboxEntity
import com.renlania.gateway.data.db.OutboxState
import com.renlania.gateway.data.db.PartDeliveryState
import com.renlania.gateway.data.db.PartEntity
import com.renlania.gateway.data.db.PartSendState
import com.renlania.gateway.data.db.StateCount
import com.renlania.gateway.gateway.JobValidator
import com.renlania.gateway.sms.SmsErrors
import com.renlania.gateway.sms.SmsResultSink
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * All reads and writes of the gateway's local state. A status change and the outbox event that
 * reports it are written in one transaction; the outbox listener runs after it commits.
 */
class MessageRepository(
    private val database: GatewayDatabase,
    private val clock: Clock,
) : SmsResultSink {

    /** How [ingest] handled one fetched job. */
    enum class IngestKind { ADDED, DUPLICATE, INVALID, IGNORED }

    private val dao = database.dao()

    @Volatile
    private var onOutboxChanged: () -> Unit = {}

    /** [listener] runs after each status event is stored. */
    fun setOnOutboxChanged(listener: () -> Unit) {
        onOutboxChanged = listener
    }

    suspend fun log(level: ActivityLevel, message: String) {
        dao.insertActivity(ActivityEntity(time = clock.now(), level = level, message = message))
        dao.trimActivity()
    }

    /** The claims held for queued jobs, to be renewed by the next claim call. */
    suspend fun heldClaims(): List<ClaimRenewal> =
        dao.queuedClaims().map { ClaimRenewal(it.jobId, it.claimToken) }

    /** Stores fetched jobs, each in its own transaction. */
    suspend fun ingest(jobs: List<RemoteJob>): IngestSummary {
        val kinds = jobs.map { job ->
            database.withTransaction { ingestOne(job) }.also {
                // An invalid job was stored with a `failed` event.
                if (it == IngestKind.INVALID) onOutboxChanged()
            }
        }
        return IngestSummary(
            added = kinds.count { it == IngestKind.ADDED },
            duplicates = kinds.count { it == IngestKind.DUPLICATE },
            invalid = kinds.count { it == IngestKind.INVALID },
            ignored = kinds.count { it == IngestKind.IGNORED },
        )
    }

    /**
     * Stores one job; meant to run inside a transaction. A job already stored is never stored
     * again, so a redelivered job is not sent twice.
     */
    private suspend fun ingestOne(job: RemoteJob): IngestKind {
        if (!JobValidator.isValidJobId(job.jobId) || job.claimToken.isBlank()) return IngestKind.IGNORED
        if (dao.message(job.jobId) != null) return IngestKind.DUPLICATE
        val now = clock.now()
        val problem = JobValidator.validate(job)
        if (problem != null) {
            val message = MessageEntity(
                jobId = job.jobId,
                recipient = job.to,
                body = job.message,
                claimToken = job.claimToken,
                state = MessageState.FAILED,
                createdAt = now,
                updatedAt = now,
                errorCode = problem.code,
                errorMessage = problem.message,
            )
            dao.insertMessage(message)
            report(message, StatusValues.FAILED, null, now)
            return IngestKind.INVALID
        }
        dao.insertMessage(
            MessageEntity(
                jobId = job.jobId,
                recipient = JobValidator.normalizeRecipient(job.to),
                body = job.message,
                claimToken = job.claimToken,
                state = MessageState.QUEUED,
                createdAt = now,
                updatedAt = now,
            ),
        )
        return IngestKind.ADDED
    }

    suspend fun nextQueued(): MessageEntity? = dao.nextQueued()

    suspend fun sendingAttempts(): List<AttemptEntity> = dao.sendingAttempts()

    suspend fun pendingOutbox(): List<OutboxEntity> = dao.pendingOutbox()

    suspend fun nextOutboxDueAt(): Long? = dao.nextOutboxDueAt()

    fun observeStateCounts(): Flow<List<StateCount>> = dao.observeStateCounts()

    fun observePendingOutboxCount(): Flow<Int> = dao.observePendingOutboxCount()

    fun observeActivity(limit: Int): Flow<List<ActivityEntity>> = dao.observeActivity(limit)

    fun observeMessages(): Flow<List<MessageWithSync>> = dao.observeMessages()

    fun observeMessage(jobId: String): Flow<MessageWithSync?> = dao.observeMessage(jobId)

    fun observeAttempts(jobId: String): Flow<List<AttemptEntity>> = dao.observeAttempts(jobId)

    fun observeParts(jobId: String): Flow<List<PartEntity>> = dao.observeParts(jobId)

    fun observeOutbox(jobId: String): Flow<List<OutboxEntity>> = dao.observeOutbox(jobId)

    /**
     * Takes the job's next event sequence, for the `sending` report. Null when the job is gone or
     * no longer queued.
     */
    suspend fun nextSequence(jobId: String): Int? = database.withTransaction {
        val message = dao.message(jobId)
        if (message == null || message.state != MessageState.QUEUED) return@withTransaction null
        val sequence = message.eventSeq + 1
        dao.updateMessage(message.copy(eventSeq = sequence))
        sequence
    }

    /** The server ended this device's claim: the queued job fails without a report. */
    suspend fun markClaimLost(jobId: String) {
        database.withTransaction {
            val message = dao.message(jobId) ?: return@withTransaction
            if (message.state != MessageState.QUEUED) return@withTransaction
            dao.updateMessage(
                message.copy(
                    state = MessageState.FAILED,
                    errorCode = SmsErrors.CLAIM_LOST,
                    errorMessage = "The server no longer assigns this job to this device.",
                    updatedAt = clock.now(),
                ),
            )
        }
    }

    /**
     * Records a SENDING attempt with one pending row per expected part and makes it the job's
     * current one. Null, with nothing recorded, when the job is no longer queued.
     */
    suspend fun beginAttempt(
        jobId: String,
        attemptId: String,
        expectedParts: Int,
        subscriptionId: Int?,
    ): AttemptEntity? = database.withTransaction {
        val message = dao.message(jobId)
        if (message == null || message.state != MessageState.QUEUED) return@withTransaction null
        val now = clock.now()
        val attempt = AttemptEntity(
            attemptId = attemptId,
            jobId = jobId,
            number = message.attemptCount + 1,
            state = AttemptState.SENDING,
            partCount = expectedParts,
            subscriptionId = subscriptionId,
            startedAt = now,
            manual = message.manualRetry,
        )
        dao.insertAttempt(attempt)
        dao.insertParts((0 until expectedParts).map { PartEntity(attemptId, it) })
        dao.updateMessage(
            message.copy(
                state = MessageState.SENDING,
                currentAttemptId = attemptId,
                attemptCount = attempt.number,
                manualRetry = false,
                errorCode = null,
                errorMessage = null,
                updatedAt = now,
            ),
        )
        attempt
    }

    /** The attempt was handed to the platform. */
    suspend fun markSubmitted(attemptId: String) {
        database.withTransaction {
            val attempt = dao.attempt(attemptId) ?: return@withTransaction
            if (attempt.submittedAt != null) return@withTransaction
            val now = clock.now()
            dao.updateAttempt(attempt.copy(submittedAt = now))
            val message = dao.message(attempt.jobId) ?: return@withTransaction
            dao.updateMessage(message.copy(submittedCount = message.submittedCount + 1, updatedAt = now))
        }
    }

    /** Nothing was sent: the attempt and its job fail. */
    suspend fun failBeforeSubmit(attemptId: String, code: String, message: String) =
        finishSending(attemptId, AttemptState.FAILED, code, message)

    /** The outcome cannot be known; an attempt that already finished stays as it is. */
    suspend fun markUncertain(attemptId: String, code: String, message: String) =
        finishSending(attemptId, AttemptState.UNKNOWN, code, message)

    /**
     * Settles the attempt once every part has its send result. A late callback for an attempt
     * no longer sending only updates the part.
     */
    override suspend fun onPartSent(attemptId: String, partIndex: Int, resultCode: Int) {
        transact {
            val part = dao.part(attemptId, partIndex) ?: return@transact false
            val now = clock.now()
            dao.updatePart(
                if (resultCode == SmsErrors.RESULT_OK) {
                    part.copy(
                        sendState = PartSendState.SENT,
                        resultCode = resultCode,
                        errorCode = null,
                        sentAt = now,
                    )
                } else {
                    part.copy(
                        sendState = PartSendState.FAILED,
                        resultCode = resultCode,
                        errorCode = SmsErrors.code(resultCode),
                    )
                },
            )
            val attempt = dao.attempt(attemptId) ?: return@transact false
            if (attempt.state != AttemptState.SENDING) return@transact false
            val parts = dao.parts(attemptId)
            if (parts.any { it.sendState == PartSendState.PENDING }) return@transact false
            val failed = parts.firstOrNull { it.sendState == PartSendState.FAILED }
            if (failed == null) {
                val reported = finish(attempt, AttemptState.SENT, null, null)
                // Delivery reports may have overtaken the last sent callback.
                settleDelivery(attemptId) || reported
            } else {
                finish(
                    attempt,
                    AttemptState.FAILED,
                    failed.errorCode,
                    SmsErrors.message(failed.resultCode ?: resultCode),
                    partialSend = parts.any { it.sendState == PartSendState.SENT },
                )
            }
        }
    }

    override suspend fun onPartDelivered(attemptId: String, partIndex: Int, delivered: Boolean) {
        transact {
            val part = dao.part(attemptId, partIndex) ?: return@transact false
            dao.updatePart(
                if (delivered) {
                    part.copy(deliveryState = PartDeliveryState.DELIVERED, deliveredAt = clock.now())
                } else {
                    part.copy(deliveryState = PartDeliveryState.FAILED)
                },
            )
            settleDelivery(attemptId)
        }
    }

    /** Suspends until the attempt leaves SENDING, or is gone. */
    suspend fun awaitAttemptFinished(attemptId: String) {
        dao.observeAttempt(attemptId).first { it == null || attemptFinished(it) }
    }

    suspend fun markOutboxSynced(eventId: String) =
        updateOutbox(eventId) { it.copy(state = OutboxState.SYNCED, syncedAt = clock.now()) }

    /** The server refused the event for good; it is not sent again. */
    suspend fun markOutboxRejected(eventId: String, reason: String) =
        updateOutbox(eventId) { it.copy(state = OutboxState.REJECTED, lastError = reason) }

    suspend fun markOutboxRetry(eventId: String, error: String, nextTryAt: Long) =
        updateOutbox(eventId) {
            it.copy(lastError = error, tryCount = it.tryCount + 1, nextTryAt = nextTryAt)
        }

    /** Queues a job in UNKNOWN again as a manual retry; any other job is left unchanged. */
    suspend fun requestRetry(jobId: String) {
        database.withTransaction {
            val message = dao.message(jobId) ?: return@withTransaction
            if (message.state != MessageState.UNKNOWN) return@withTransaction
            dao.updateMessage(
                message.copy(state = MessageState.QUEUED, manualRetry = true, updatedAt = clock.now()),
            )
        }
    }

    /** Runs [block] in one transaction; a true result means a status event was stored. */
    private suspend fun transact(block: suspend () -> Boolean) {
        if (database.withTransaction(block)) onOutboxChanged()
    }

    /** Ends the attempt in [state] if it is still sending; a finished one stays as it is. */
    private suspend fun finishSending(attemptId: String, state: AttemptState, code: String, message: String) {
        transact {
            val attempt = dao.attempt(attemptId) ?: return@transact false
            if (attempt.state != AttemptState.SENDING) return@transact false
            finish(attempt, state, code, message)
        }
    }

    private suspend fun updateOutbox(eventId: String, change: (OutboxEntity) -> OutboxEntity) {
        database.withTransaction {
            val event = dao.outboxEvent(eventId) ?: return@withTransaction
            dao.updateOutbox(change(event))
        }
    }

    /**
     * Ends [attempt] in [state] and, while it is the job's current attempt, moves the job to the
     * matching state and reports it. Returns whether a status event was stored.
     */
    private suspend fun finish(
        attempt: AttemptEntity,
        state: AttemptState,
        code: String?,
        errorMessage: String?,
        partialSend: Boolean = false,
    ): Boolean {
        val now = clock.now()
        val finished = attempt.copy(
            state = state,
            finishedAt = now,
            errorCode = code,
            errorMessage = errorMessage,
            partialSend = partialSend,
        )
        dao.updateAttempt(finished)
        val message = dao.message(attempt.jobId)
        if (message == null || message.currentAttemptId != attempt.attemptId) return false
        val (messageState, status) = when (state) {
            AttemptState.SENT -> MessageState.SENT to StatusValues.SENT
            AttemptState.FAILED -> MessageState.FAILED to StatusValues.FAILED
            else -> MessageState.UNKNOWN to StatusValues.UNKNOWN
        }
        report(
            message.copy(
                state = messageState,
                sentAt = if (state == AttemptState.SENT) now else message.sentAt,
                errorCode = code,
                errorMessage = errorMessage,
            ),
            status,
            finished,
            now,
        )
        return true
    }

    /**
     * Reports the delivery of a SENT attempt once every part has a delivery result, at most once
     * per attempt. Returns whether a status event was stored.
     */
    private suspend fun settleDelivery(attemptId: String): Boolean {
        val attempt = dao.attempt(attemptId) ?: return false
        if (attempt.state != AttemptState.SENT || attempt.deliveryReported) return false
        val parts = dao.parts(attemptId)
        if (parts.any { it.deliveryState == PartDeliveryState.PENDING }) return false
        val message = dao.message(attempt.jobId) ?: return false
        if (message.currentAttemptId != attemptId || message.state != MessageState.SENT) return false
        val now = clock.now()
        val settled = attempt.copy(deliveryReported = true)
        dao.updateAttempt(settled)
        if (parts.all { it.deliveryState == PartDeliveryState.DELIVERED }) {
            report(
                message.copy(state = MessageState.DELIVERED, deliveredAt = now),
                StatusValues.DELIVERED,
                settled,
                now,
            )
        } else {
            report(
                message.copy(
                    errorCode = SmsErrors.DELIVERY_FAILED,
                    errorMessage = "The carrier reported that the message was not delivered.",
                ),
                StatusValues.DELIVERY_FAILED,
                settled,
                now,
            )
        }
        return true
    }

    /**
     * Writes [message] with its next event sequence, and one pending outbox event reporting it
     * as [status]. Must run inside the transaction that made the change.
     */
    private suspend fun report(
        message: MessageEntity,
        status: String,
        attempt: AttemptEntity?,
        now: Long,
    ) {
        val sequence = message.eventSeq + 1
        dao.updateMessage(message.copy(eventSeq = sequence, updatedAt = now))
        val eventId = UUID.randomUUID().toString()
        // A job refused before any attempt still needs an attempt id on the wire.
        val attemptId = attempt?.attemptId ?: UUID.randomUUID().toString()
        val update = StatusUpdate(
            jobId = message.jobId,
            // Set by GatewayEngine.flushOutbox when the event is sent.
            deviceId = "",
            claimToken = message.claimToken,
            attemptId = attemptId,
            eventId = eventId,
            sequence = sequence,
            status = status,
            errorCode = message.errorCode,
            errorMessage = message.errorMessage,
            timestamp = now.toIsoUtc(),
            partCount = attempt?.partCount,
            partialSend = attempt?.partialSend,
            parts = attempt?.let { dao.parts(it.attemptId).map(::partResult) },
        )
        // Never before the job's previous event, so pendingOutbox keeps each job's order.
        val createdAt = max(now, dao.lastOutboxCreatedAt(message.jobId) ?: now)
        dao.insertOutbox(
            OutboxEntity(
                eventId = eventId,
                jobId = message.jobId,
                attemptId = attemptId,
                sequence = sequence,
                status = status,
                payload = gatewayJson.encodeToString(StatusUpdate.serializer(), update),
                state = OutboxState.PENDING,
                createdAt = createdAt,
                nextTryAt = now,
            ),
        )
    }

    private fun partResult(part: PartEntity) = PartResult(
        index = part.partIndex,
        status = part.sendState.name.lowercase(),
        errorCode = part.errorCode,
        delivery = when (part.deliveryState) {
            PartDeliveryState.PENDING -> null
            PartDeliveryState.DELIVERED -> StatusValues.DELIVERED
            PartDeliveryState.FAILED -> StatusValues.FAILED
        },
    )
}
