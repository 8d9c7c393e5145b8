/*
 * Renders the gateway dashboard from the view model's single `ui` state. It shows a spinner until
 * loading clears, then four cards: gateway status and controls, this device's SMS abilities, queue
 * counts per message state, and recent activity. Every button calls straight into the view model,
 * and the view model produces the next state the screen draws. Apart from the scroll position and
 * the permission launcher, the screen keeps no state of its own. Device facts are read again on
 * each resume and after each permission answer, because the SMS permission can be granted or
 * revoked in system settings while the app is in the background.
 */
package com.renlania.gateway.ui.dashboard

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.renlania.gateway.data.db.ActivityLevel
import com.renlania.gateway.data.db.MessageState
import com.renlania.gateway.gateway.ConnectionState
import com.renlania.gateway.gateway.GatewayPhase
import com.renlania.gateway.ui.common.LabeledValue
import com.renlania.gateway.ui.common.SectionCard
import com.renlania.gateway.ui.common.StatusPill
import com.renlania.gateway.ui.common.Tone
import com.renlania.gateway.ui.common.toneColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun DashboardScreen(viewModel: DashboardViewModel = viewModel()) {
  // Collection pauses while the lifecycle is below STARTED, so a hidden dashboard does not
  // recompose on status ticks.
  val ui by viewModel.ui.collectAsStateWithLifecycle()

  // Re-reads the device state whatever the answer.
  val smsPermission =
    rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
      viewModel.refreshDevice()
    }

  // The block runs on every ON_RESUME, not just once, so the device card catches permission
  // changes made outside the app. There is nothing to undo on pause, but the API requires an
  // onPauseOrDispose block.
  LifecycleResumeEffect(Unit) {
    viewModel.refreshDevice()
    onPauseOrDispose { }
  }

  // The early return means nothing below is composed, so `status`, `settings`, `device` and
  // `stats` are never read before the first load completes.
  if (ui.loading) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    return
  }

  val status = ui.status

  Column(
    modifier = Modifier
      .fillMaxSize()
      .verticalScroll(rememberScrollState())
      .padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    Text("Dashboard", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)

    SectionCard("Gateway") {
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Pills show the raw enum names; only the colour is mapped, by the tone functions at the
        // end of the file.
        StatusPill(status.phase.name, phaseTone(status.phase))
        StatusPill(status.connection.name, connectionTone(status.connection))
      }
      status.connectionMessage?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
      // The error text uses the first colour of the BAD tone pair. Dismiss hands the clearing to
      // the view model, so the row stays until a new `ui` state arrives with `lastError` null.
      status.lastError?.let { error ->
        Text(error, style = MaterialTheme.typography.bodyMedium, color = toneColors(Tone.BAD).first)
        TextButton(onClick = viewModel::dismissError) { Text("Dismiss") }
      }
      // formatTime turns a null time into a dash, so a gateway that has never fetched, or has no
      // fetch scheduled, shows "—" here.
      LabeledValue("Last sync", formatTime(status.lastFetchAt))
      LabeledValue("Next fetch", formatTime(status.nextFetchAt))
      LabeledValue("Mode", if (ui.settings.mockMode) "Mock mode" else "Live mode")
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Exactly one of Start or Stop is shown, picked by `status.enabled` rather than by the
        // phase.
        if (!status.enabled) {
          Button(onClick = viewModel::start) { Text("Start") }
        } else {
          OutlinedButton(onClick = viewModel::stop) { Text("Stop") }
        }
      }
    }

    SectionCard("This device") {
      LabeledValue("Supports SMS", yesNo(ui.device.supportsSms))
      LabeledValue("SMS permission", yesNo(ui.device.hasSmsPermission))
      LabeledValue("Multi-SIM", yesNo(ui.device.multiSim))
      // The request button appears only while the permission is missing. Its result comes back
      // through the launcher above, which refreshes the device state.
      if (!ui.device.hasSmsPermission) {
        OutlinedButton(onClick = {
          smsPermission.launch(android.Manifest.permission.SEND_SMS)
        }) { Text("Allow sending SMS") }
      }
    }

    SectionCard("Queue") {
      // Iterating every enum entry, not just the states that occur, keeps rows with a zero count
      // in view, in declaration order.
      MessageState.entries.forEach { state ->
        LabeledValue(state.name, ui.stats.count(state).toString())
      }
      LabeledValue("Pending sync", ui.stats.pendingSync.toString())
    }

    SectionCard("Recent activity") {
      // On an empty list the placeholder is shown and the forEach below draws nothing. Each entry
      // shows its time, a level pill and its message.
      if (ui.stats.activity.isEmpty()) {
        Text(
          "No activity yet.",
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }
      ui.stats.activity.forEach { entry ->
        Column {
          Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
              formatTime(entry.time),
              style = MaterialTheme.typography.bodySmall,
              color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            StatusPill(entry.level.name, levelTone(entry.level))
          }
          Text(entry.message, style = MaterialTheme.typography.bodyMedium)
        }
      }
    }

    Spacer(Modifier.height(8.dp))
  }
}

private fun yesNo(value: Boolean) = if (value) "Yes" else "No"

/**
 * Only the time of day is shown, in the default time zone, so entries from different days look
 * alike. A new formatter is built on each call instead of sharing one SimpleDateFormat instance.
 */
private fun formatTime(millis: Long?): String =
  millis?.let { SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(it)) } ?: "—"

/**
 * The `when` is an exhaustive expression with no else, so adding a GatewayPhase will not compile
 * until it is given a tone here.
 */
private fun phaseTone(phase: GatewayPhase) = when (phase) {
  GatewayPhase.WAITING -> Tone.GOOD
  GatewayPhase.PROCESSING, GatewayPhase.FETCHING -> Tone.INFO
  GatewayPhase.RETRY_WAIT, GatewayPhase.OFFLINE, GatewayPhase.PAUSED -> Tone.WARN
  GatewayPhase.STOPPED -> Tone.NEUTRAL
}

/**
 * Both ERROR and AUTH_ERROR share the BAD tone; the pill text still tells them apart by name.
 */
private fun connectionTone(connection: ConnectionState) = when (connection) {
  ConnectionState.CONNECTED -> Tone.GOOD
  ConnectionState.ERROR, ConnectionState.AUTH_ERROR -> Tone.BAD
  ConnectionState.OFFLINE -> Tone.WARN
  ConnectionState.UNKNOWN -> Tone.NEUTRAL
}

/**
 * Exhaustive over ActivityLevel, like the other tone mappings; a new level needs an entry here to
 * compile.
 */
private fun levelTone(level: ActivityLevel) = when (level) {
  ActivityLevel.INFO -> Tone.INFO
  ActivityLevel.WARN -> Tone.WARN
  ActivityLevel.ERROR -> Tone.BAD
}
