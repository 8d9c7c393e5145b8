/*
 * Fakes the gateway server for local runs. Each claim call waits latencyMs and takes the next
 * entry of a fixed nine-step script. It turns that entry's scenarios into jobs whose ids end in
 * the scenario tag, and on some calls it re-sends an earlier job. Status reports are deduplicated
 * by event id, and every sixth counted report fails.
 */
package com.renlania.gateway.mock

import com.renlania.gateway.api.ApiError
import com.renlania.gateway.api.ApiResult
import com.renlania.gateway.api.ClaimRenewal
import com.renlania.gateway.api.GatewayApi
import com.renlania.gateway.api.RemoteJob
import com.renlania.gateway.api.StatusAck
import com.renlania.gateway.api.StatusUpdate
import com.renlania.gateway.api.StatusValues
import kotlinx.coroutines.delay

/**
 * Local mock of the gateway. Cycles through [MockScenario]s so every
 * lifecycle can be observed without a server.
 *
 * Claimed jobs are remembered; every 5th claim re-sends the first of them to
 * exercise the re-delivery path.
 */
class MockGatewayApi(
    private val session: String = (System.currentTimeMillis() / 1000).toString(16).takeLast(5),
    private val latencyMs: Long = 250L,
) : GatewayApi {
    /**
     * Numbers every fresh job across all claims, so ids stay unique within one session value.
     */
    private var counter = 0
    private var statusCalls = 0
    /**
     * Counts claim calls; it selects the script entry and decides when a job is re-delivered.
     */
    private var tick = 0

    /** What the gateway would send over consecutive claim ticks. */
    private val script: List<List<MockScenario>> = listOf(
        listOf(MockScenario.OK, MockScenario.URDU),
        listOf(),
        listOf(MockScenario.NO_SERVICE),
        listOf(MockScenario.MULTIPART),
        listOf(),
        listOf(MockScenario.PARTIAL, MockScenario.OK),
        listOf(MockScenario.NO_CALLBACK),
        listOf(MockScenario.UNDELIVERED, MockScenario.INVALID),
        listOf(),
    )

    private val issued = mutableListOf<RemoteJob>()
    private val seenEvents = HashSet<String>()

    override suspend fun claimJobs(
        deviceId: String, limit: Int, renew: List<ClaimRenewal>,
    ): ApiResult<List<RemoteJob>> {
        delay(latencyMs)
        // The script wraps around, so the tenth call (tick 9) reads entry 0 again.
        val scenarios = script[tick % script.size]
        tick++

        val fresh = scenarios.take(limit).map { scenario ->
            val id = "mock-$session-${(++counter).toString().padStart(4, '0')}-${scenario.tag}"
            // Ids look like mock-<session>-0007-urdu, and MockScenario.fromJobId reads the
            // scenario back from the text after the last '-'.
            RemoteJob(id, scenario.recipient, scenario.text, "claim-$id")
        }
        // tick is already incremented here, so this fires on the 5th, 10th, and so on. On the 5th
        // call the script entry is empty, so the first job ever issued is re-sent if limit is
        // above zero. On the 10th call OK and URDU come back fresh, so the re-send fits only when
        // limit is at least 3.
        val redeliver = if (tick % 5 == 0 && issued.isNotEmpty() && fresh.size < limit) {
            listOf(issued.first())
        } else {
            emptyList()
        }
        val result = fresh + redeliver
        // Recording only jobs not already listed keeps a re-sent job from being added twice, so
        // issued.first() stays the same job.
        issued += result.filter { it !in issued }
        return ApiResult.Ok(result)
    }

    override suspend fun reportStatus(update: StatusUpdate): ApiResult<StatusAck> {
        delay(latencyMs)
        // SENDING updates are acknowledged without touching the counter or the seen set.
        if (update.status == StatusValues.SENDING) {
            return ApiResult.Ok(StatusAck())
        }
        if (update.eventId in seenEvents) {
            return ApiResult.Ok(StatusAck(true, "duplicate"))
        }
        // Only new non-SENDING events are counted, so the 6th, 12th and later such reports fail
        // with a server 503. The failed event id is not stored, so a retry of it counts as new.
        statusCalls++
        if (statusCalls % 6 == 0) return ApiResult.Err(ApiError.Server(503))
        seenEvents += update.eventId
        return ApiResult.Ok(StatusAck())
    }

    override suspend fun ping(): ApiResult<Unit> {
        delay(latencyMs)
        return ApiResult.Ok(Unit)
    }
}
