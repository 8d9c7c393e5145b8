package com.renlania.gateway.data.db

import androidx.room.Entity

/**
 * One row per SMS part of an attempt, keyed by the attempt and the 0-based part index.
 */
@Entity(tableName = "parts", primaryKeys = ["attemptId", "partIndex"])
data class PartEntity(
    val attemptId: String,
    val partIndex: Int,
    val sendState: PartSendState = PartSendState.PENDING,
    /** Raw result code of the sent callback, once it arrived. */
    val resultCode: Int? = null,
    val errorCode: String? = null,
    val sentAt: Long? = null,
    val deliveryState: PartDeliveryState = PartDeliveryState.PENDING,
    val deliveredAt: Long? = null,
)
