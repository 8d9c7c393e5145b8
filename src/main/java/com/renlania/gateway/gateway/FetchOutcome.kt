package com.renlania.gateway.gateway

import com.renlania.gateway.api.ApiError
import com.renlania.gateway.data.IngestSummary

/** The result of one claim call. */
sealed interface FetchOutcome {
    data class Success(val summary: IngestSummary) : FetchOutcome

    data class Failure(val error: ApiError) : FetchOutcome
}
