package com.renlania.gateway.gateway

import com.renlania.gateway.api.GatewayApi
import com.renlania.gateway.data.MessageRepository
import com.renlania.gateway.sms.SmsSender

/**
 * Holds the gateway's pieces: the repository, the API client, the SMS sender,
 * and the [GatewayEngine] that wires them together.
 */
class GatewayEnvironment(
    val mock: Boolean,
    val repository: MessageRepository,
    val api: GatewayApi,
    val sender: SmsSender,
    val engine: GatewayEngine,
    /** The SIM to send from. */
    val subscriptionId: suspend () -> Int?,
    /** Why the gateway will not run on this device, or `null` if it is ready. */
    val configProblem: suspend () -> String?,
)
