/*
 * Carries a server call's outcome: either a value or an ApiError.
 */
package com.renlania.gateway.api

sealed interface ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>
    data class Err(val error: ApiError) : ApiResult<Nothing>
}
