package com.renlania.gateway.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Status of a single message part. */
@Serializable
data class PartResult(
    val index: Int,
    val status: String,
    @SerialName("error_code") val errorCode: String? = null,
    val delivery: String? = null,
)
