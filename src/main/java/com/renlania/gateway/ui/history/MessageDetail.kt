/*
 * Bundles one message with its attempts, its parts keyed by attempt id, and its outbox updates, as
 * assembled by the detail flow.
 */
package com.renlania.gateway.ui.history

import com.renlania.gateway.data.db.AttemptEntity
import com.renlania.gateway.data.db.MessageWithSync
import com.renlania.gateway.data.db.OutboxEntity
import com.renlania.gateway.data.db.PartEntity

data class MessageDetail(
    val item: MessageWithSync,
    val attempts: List<AttemptEntity>,
    val parts: Map<String, List<PartEntity>>, // by attemptId
    val updates: List<OutboxEntity>,
)
