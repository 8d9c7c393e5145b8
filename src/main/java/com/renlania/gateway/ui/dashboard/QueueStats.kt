/*
 * Immutable queue snapshot in which every field defaults to empty or zero.
 */
package com.renlania.gateway.ui.dashboard

import com.renlania.gateway.data.db.ActivityEntity
import com.renlania.gateway.data.db.MessageState

data class QueueStats(
    val counts: Map<MessageState, Int> = emptyMap(),
    val pendingSync: Int = 0,
    val activity: List<ActivityEntity> = emptyList(),
) {
    /**
     * States missing from counts add zero, and a state passed twice is summed twice.
     */
    fun count(vararg states: MessageState): Int = states.sumOf { counts[it] ?: 0 }
}
