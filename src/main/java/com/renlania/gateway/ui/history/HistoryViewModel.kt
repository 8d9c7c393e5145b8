/*
 * Exposes message history and one selected message's detail to the UI as state flows that rebuild
 * whenever the current environment changes. The list joins the environment's message stream with a
 * state filter. The detail joins the environment with the selected job id and merges four
 * repository streams for it. setFilter and select only push values into the private flows behind
 * these, and retry writes through the repository before waking the controller.
 */
package com.renlania.gateway.ui.history

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renlania.gateway.AppGraph
import com.renlania.gateway.GatewayApp
import com.renlania.gateway.data.db.MessageState
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class HistoryViewModel(application: Application) : AndroidViewModel(application) {

    private val graph: AppGraph = (application as GatewayApp).graph
    /**
     * Null means no filter, so every message is listed.
     */
    private val filter = MutableStateFlow<MessageState?>(null)
    private val selected = MutableStateFlow<String?>(null)

    /**
     * total counts items before filtering: with 10 messages and 3 in the chosen state, total is 10
     * and messages holds 3.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val ui: StateFlow<HistoryUi> =
        graph.currentEnvironment.flatMapLatest { env ->
            combine(env.repository.observeMessages(), filter) { items, f ->
                HistoryUi(
                    loading = false,
                    filter = f,
                    total = items.size,
                    messages = if (f == null) items else items.filter { it.message.state == f },
                    mock = env.mock,
                )
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), HistoryUi())

    /**
     * Pairing environment and id means a change in either cancels the old inner streams and starts
     * new ones.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val detail: StateFlow<MessageDetail?> = combine(graph.currentEnvironment, selected) { env, id -> env to id }
        .flatMapLatest { (env, id) ->
            if (id == null) {
                flowOf(null)
            } else {
                combine(
                    env.repository.observeMessage(id),
                    env.repository.observeAttempts(id),
                    env.repository.observeParts(id),
                    env.repository.observeOutbox(id),
                ) { msg, attempts, parts, updates ->
                    if (msg == null) {
                        // No message for the id gives no detail, whatever the other three streams
                        // hold.
                        null
                    } else {
                        MessageDetail(msg, attempts, parts.groupBy { it.attemptId }, updates)
                    }
                }
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    fun setFilter(state: MessageState?) {
        filter.value = state
    }

    fun select(jobId: String?) {
        selected.value = jobId
    }

    /** Requests a retry of the message and wakes the controller. */
    fun retry(jobId: String) {
        viewModelScope.launch {
            graph.currentEnvironment.value.repository.requestRetry(jobId)
            graph.controller.wake()
        }
    }
}
