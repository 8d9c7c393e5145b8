package com.renlania.gateway.api

import kotlinx.serialization.json.Json

/**
 * The one Json used for the server's bodies and the stored outbox payloads. Unknown keys are
 * ignored so new server fields do not break decoding.
 */
val gatewayJson: Json = Json { ignoreUnknownKeys = true }
