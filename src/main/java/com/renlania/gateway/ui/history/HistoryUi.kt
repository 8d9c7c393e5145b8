/*
 * Immutable history screen state whose defaults start as loading, with a null filter, zero total,
 * no messages and mock off.
 */
package com.renlania.gateway.ui.history

import com.renlania.gateway.data.db.MessageState
import com.renlania.gateway.data.db.MessageWithSync

data class HistoryUi(
    val loading: Boolean = true,
    val filter: MessageState? = null,
    val total: Int = 0,
    val messages: List<MessageWithSync> = emptyList(),
    val mock: Boolean = false,
)
