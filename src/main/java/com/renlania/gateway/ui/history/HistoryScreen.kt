/*
 * Shows stored messages as a list that can be filtered by state, and swaps the whole screen to one
 * message's detail when the view model holds a selection. It collects two flows: `ui` for the
 * list, filter, total, mock flag and loading state, and `detail` for the selected message. The
 * detail view takes precedence over both loading and the list. Tapping a row calls select with the
 * job ID, and both the Back button and system back call select(null). Retry is offered only for a
 * message in UNKNOWN state, and it passes the job ID to the view model.
 */
package com.renlania.gateway.ui.history

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.renlania.gateway.data.db.MessageState
import com.renlania.gateway.data.db.MessageWithSync
import com.renlania.gateway.ui.common.LabeledValue
import com.renlania.gateway.ui.common.SectionCard
import com.renlania.gateway.ui.common.StatusPill
import com.renlania.gateway.ui.common.Tone

@Composable
fun HistoryScreen(viewModel: HistoryViewModel = viewModel()) {
  val ui by viewModel.ui.collectAsStateWithLifecycle()
  // Detail arrives on its own flow, so selecting a message does not rebuild the list state.
  val detail by viewModel.detail.collectAsStateWithLifecycle()

  // While a detail is present it replaces everything, even a list that is still loading.
  // BackHandler is composed only in this branch, so at other times system back goes to whatever
  // handles it outside this screen.
  detail?.let { d ->
    BackHandler { viewModel.select(null) }
    MessageDetailView(d, onBack = { viewModel.select(null) }, onRetry = viewModel::retry)
    return
  }

  if (ui.loading) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    return
  }

  // Three fixed header items come first: the title, the filter chips and the count. The message
  // rows follow.
  LazyColumn(
    modifier = Modifier.fillMaxSize(),
    contentPadding = PaddingValues(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    item {
      Text("History", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
    }
    item {
      Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        // "All" stands for a null filter and is selected only when no state is chosen. There is
        // one chip per MessageState in enum order, in a row that scrolls sideways when the chips
        // overflow the width.
        FilterChip(
          selected = ui.filter == null,
          onClick = { viewModel.setFilter(null) },
          label = { Text("All") },
        )
        MessageState.entries.forEach { state ->
          FilterChip(
            selected = ui.filter == state,
            onClick = { viewModel.setFilter(state) },
            label = { Text(state.name) },
          )
        }
      }
    }
    item {
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The count comes from `ui.total`, not from the size of `ui.messages`.
        Text("${ui.total} messages", style = MaterialTheme.typography.bodyMedium)
        if (ui.mock) StatusPill("Mock data", Tone.WARN)
      }
    }
    // Keying by jobId ties each row's identity to its message across list updates. Keys must be
    // unique within the list, or LazyColumn throws.
    items(ui.messages, key = { it.message.jobId }) { item ->
      MessageRow(item, onClick = { viewModel.select(item.message.jobId) })
    }
  }
}

@Composable
private fun MessageRow(item: MessageWithSync, onClick: () -> Unit) {
  Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
    Column(
      modifier = Modifier.padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        StatusPill(item.message.state.name, stateTone(item.message.state))
        Text(item.message.recipient, style = MaterialTheme.typography.bodyLarge)
      }
      // Shows the counts of pending and rejected sync events next to the total number of status
      // events for the message.
      Text(
        "Sync: ${item.pendingSync} pending, ${item.rejectedSync} rejected, ${item.totalEvents} total",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
  }
}

@Composable
private fun MessageDetailView(detail: MessageDetail, onBack: () -> Unit, onRetry: (String) -> Unit) {
  val message = detail.item.message
  Column(
    modifier = Modifier
      .fillMaxSize()
      .verticalScroll(rememberScrollState())
      .padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    TextButton(onClick = onBack) { Text("Back") }

    SectionCard("Message") {
      LabeledValue("Job ID", message.jobId)
      LabeledValue("Recipient", message.recipient)
      // The State row is built by hand instead of with LabeledValue because its value is a pill.
      // weight(1f) makes the label take the free width and pushes the pill to the end.
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
          "State",
          style = MaterialTheme.typography.bodyMedium,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          modifier = Modifier.weight(1f),
        )
        StatusPill(message.state.name, stateTone(message.state))
      }
      // The error rows appear only when their field is non-null.
      message.errorCode?.let { LabeledValue("Error code", it) }
      message.errorMessage?.let { LabeledValue("Error", it) }
      // Retry is shown only for UNKNOWN, the state whose outcome was never settled. The view model
      // receives the job ID, not the attempt.
      if (message.state == MessageState.UNKNOWN) {
        Button(onClick = { onRetry(message.jobId) }) { Text("Retry") }
      }
    }

    SectionCard("Attempts") {
      if (detail.attempts.isEmpty()) Text("No attempts.", style = MaterialTheme.typography.bodySmall)
      detail.attempts.forEach { attempt ->
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
          // For example, a manual second attempt whose send was split part-way reads "Attempt 2:
          // UNKNOWN (manual) (partial send)".
          Text(
            "Attempt ${attempt.number}: ${attempt.state.name}" +
              (if (attempt.manual) " (manual)" else "") +
              (if (attempt.partialSend) " (partial send)" else ""),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
          )
          // The line is skipped when both fields are null. When only one is present it appears
          // alone, with no colon.
          if (attempt.errorCode != null || attempt.errorMessage != null) {
            Text(
              listOfNotNull(attempt.errorCode, attempt.errorMessage).joinToString(": "),
              style = MaterialTheme.typography.bodySmall,
            )
          }
          // Parts are looked up by attemptId; orEmpty lets an attempt with no recorded parts show
          // only its header. The result code and error code are appended only when non-null.
          detail.parts[attempt.attemptId].orEmpty().forEach { part ->
            Text(
              "Part ${part.partIndex}: send ${part.sendState.name}" +
                (part.resultCode?.let { " (result $it)" } ?: "") +
                (part.errorCode?.let { " ($it)" } ?: "") +
                ", delivery ${part.deliveryState.name}",
              style = MaterialTheme.typography.bodySmall,
              color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
          }
        }
      }
    }

    SectionCard("Status events") {
      if (detail.updates.isEmpty()) Text("No status events.", style = MaterialTheme.typography.bodySmall)
      detail.updates.forEach { update ->
        Column {
          // Each event shows its sequence, status, outbox state and try count, with the last error
          // on a second line when there is one.
          Text(
            "#${update.sequence} ${update.status}: ${update.state.name}, tries ${update.tryCount}",
            style = MaterialTheme.typography.bodyMedium,
          )
          update.lastError?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
          }
        }
      }
    }
  }
}

/**
 * Exhaustive over MessageState, so a new state needs a tone here before the code compiles.
 */
private fun stateTone(state: MessageState) = when (state) {
  MessageState.DELIVERED, MessageState.SENT -> Tone.GOOD
  MessageState.QUEUED, MessageState.SENDING -> Tone.INFO
  MessageState.UNKNOWN -> Tone.WARN
  MessageState.FAILED -> Tone.BAD
}
