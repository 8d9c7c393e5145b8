package com.renlania.gateway.data.db

import androidx.room.Embedded

/** Сообщение вместе со счётчиками его событий синхронизации. */
data class MessageWithSync(
    @Embedded val message: MessageEntity,
    val pendingSync: Int,
    val rejectedSync: Int,
    val totalEvents: Int,
)
