package com.renlania.gateway.gateway

import com.renlania.gateway.api.ApiError

/** The result of one outbox pass: how many events were delivered, and the error that stopped it. */
data class FlushOutcome(val synced: Int, val error: ApiError?)
