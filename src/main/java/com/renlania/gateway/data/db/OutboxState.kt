package com.renlania.gateway.data.db

/**
 * SYNCED and REJECTED are outcomes from the API; only PENDING awaits sending.
 */
enum class OutboxState {
    // Ждёт отправки.
    PENDING,

    // Подтверждён API.
    SYNCED,

    // Отвергнут API.
    REJECTED,
}
