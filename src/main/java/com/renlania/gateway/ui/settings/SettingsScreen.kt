/*
 * Shows the gateway's settings from the view model's ui state, with a centred spinner until
 * loading ends. Text fields keep their own editable copies in rememberSaveable. These copies are
 * keyed on the stored values, so a change to the stored value resets the field. Edits go back
 * through view model calls: save, testConnection, selectSim, setPollInterval, setMessageDelay,
 * setMockMode and clearToken. The SIM list is re-read on every resume and after the phone
 * permission dialog returns, and its result decides whether SIM choices or a permission prompt
 * appear.
 */
package com.renlania.gateway.ui.settings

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.renlania.gateway.sms.SimListResult
import com.renlania.gateway.ui.common.SectionCard
import com.renlania.gateway.ui.common.StatusPill
import com.renlania.gateway.ui.common.Tone
import com.renlania.gateway.ui.common.toneColors

/**
 * Takes its view model from the default viewModel() provider, so the screen's owner supplies it;
 * every section reads the same collected ui snapshot.
 */
@Composable
fun SettingsScreen(viewModel: SettingsViewModel = viewModel()) {
  // Collection follows the lifecycle, so updates are only received while the screen is at least
  // started.
  val ui by viewModel.ui.collectAsStateWithLifecycle()

  // Returning early means none of the rememberSaveable fields below exist yet, so they are first
  // created from the loaded settings rather than from placeholder values.
  if (ui.loading) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    return
  }

  val settings = ui.settings
  // The key is the stored URL: a user's unsaved edits survive recomposition and configuration
  // changes, but once a different URL is stored the field is reseeded with it.
  var url by rememberSaveable(settings.baseUrl) { mutableStateOf(settings.baseUrl) }
  // Always starts empty; the field is only used to enter a new token.
  var token by rememberSaveable { mutableStateOf("") }
  // Kept as text so that partial or invalid input can stay visible while the user types.
  var poll by rememberSaveable(settings.pollIntervalSec) { mutableStateOf(settings.pollIntervalSec.toString()) }

  // The delay field accepts only digits and dots, up to five characters. For example, "1.5"
  // becomes 1500 ms and is forwarded; "1.2.3" does not parse, so the field is flagged and nothing
  // is sent. Reseeding uses formatSeconds, so a stored 1500 shows as "1.5".
  var delaySeconds by rememberSaveable(settings.messageDelayMs) {
    mutableStateOf(formatSeconds(settings.messageDelayMs))
  }

  // Requests READ_PHONE_STATE and re-reads the SIM list whatever the answer.
  val phonePermission =
    rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
      // The callback ignores the granted flag, so a refused request still re-reads the list and
      // the screen shows whatever result that gives.
      viewModel.refreshSims()
    }

  // Re-read the SIM list every time this screen resumes.
  LifecycleResumeEffect(Unit) {
    viewModel.refreshSims()
    // The API requires a pause or dispose block; there is nothing to undo here.
    onPauseOrDispose { }
  }

  // Clear the token field once the settings report it saved.
  LaunchedEffect(ui.local.saved) {
    // Reruns whenever the saved flag changes, but only a change to true wipes the typed token.
    if (ui.local.saved) token = ""
  }

  Column(
    modifier = Modifier
      .fillMaxSize()
      .verticalScroll(rememberScrollState())
      .padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    Text("Settings", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)

    // ---- Server URL + token -------------------------------------------------
    SectionCard("Server") {
      // Every keystroke also calls clearMessages on the view model.
      OutlinedTextField(
        value = url,
        onValueChange = {
          url = it
          viewModel.clearMessages()
        },
        label = { Text("Server URL") },
        placeholder = { Text("https://gateway.example") },
        singleLine = true,
        isError = ui.local.urlError != null,
        modifier = Modifier.fillMaxWidth(),
      )
      // The same urlError also sets isError on the field above, so the message and the red outline
      // appear together.
      ui.local.urlError?.let {
        Text(it, style = MaterialTheme.typography.bodySmall, color = toneColors(Tone.BAD).first)
      }
      Text(
        "This phone connects to your own SMS gateway server. Point it at a gateway you " +
          "run or trust — the app talks to no other service.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
      // Both save buttons are disabled while a connection test is running.
      Button(
        onClick = { viewModel.save(url, "") },
        enabled = ui.local.test != TestState.Running,
      ) { Text("Save URL") }
      Text(
        "The device token authenticates this phone to the server. It is never shown again.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
      OutlinedTextField(
        value = token,
        onValueChange = {
          token = it
          viewModel.clearMessages()
        },
        label = { Text("Device token") },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth(),
      )
      // Sends the URL field together with the typed token; the Save URL button above passes an
      // empty token instead.
      Button(
        onClick = { viewModel.save(url, token) },
        enabled = ui.local.test != TestState.Running,
      ) { Text("Save token") }
      // tokenConfigured tells whether a token is stored; the token itself is never shown.
      if (settings.tokenConfigured) {
        Text(
          "A token is already stored. Submitting a new one replaces it.",
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Offered only when the settings report a stored token.
        OutlinedButton(onClick = viewModel::clearToken) { Text("Remove token") }
      }
      // Driven by the view model's saved flag; it is reset on the same path as the token field
      // through the effect above.
      if (ui.local.saved) {
        Text("Saved.", style = MaterialTheme.typography.bodySmall, color = toneColors(Tone.GOOD).first)
      }
      Row(verticalAlignment = Alignment.CenterVertically) {
        // Tests the values currently typed in the fields, not the stored ones, so a URL can be
        // checked before it is saved.
        OutlinedButton(
          onClick = { viewModel.testConnection(url, token) },
          enabled = ui.local.test != TestState.Running,
        ) { Text("Test connection") }
        // The inline spinner appears only in the Running state, matching the disabled buttons.
        if (ui.local.test == TestState.Running) {
          Spacer(Modifier.width(12.dp))
          CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        }
      }
      // Only Success and Failure carry a message; any other state shows nothing.
      when (val test = ui.local.test) {
        is TestState.Success ->
          Text(test.message, style = MaterialTheme.typography.bodySmall, color = toneColors(Tone.GOOD).first)
        is TestState.Failure ->
          Text(test.message, style = MaterialTheme.typography.bodySmall, color = toneColors(Tone.BAD).first)
        else -> {}
      }
    }

    // ---- Active SIM ---------------------------------------------------------
    SectionCard("Sending SIM") {
      // A subscription id of -1 means the default SMS SIM.
      SimOption(
        label = "Default SMS SIM",
        description = "Uses the SIM that Android is set to use for text messages.",
        selected = settings.subscriptionId == -1,
        onSelect = { viewModel.selectSim(null) },
      )

      // Only an Available result lists SIMs; any other result falls to the explanation branch
      // below.
      when (val sims = ui.local.sims) {
        is SimListResult.Available -> {
          // A row is marked selected when its subscriptionId equals the stored one, so at most the
          // rows sharing that id are checked.
          sims.sims.forEach { sim ->
            SimOption(
              label = sim.label,
              description = null,
              selected = settings.subscriptionId == sim.subscriptionId,
              onSelect = { viewModel.selectSim(sim) },
            )
          }
          // Available with an empty list still reaches this branch, so the message is shown
          // instead of the permission prompt.
          if (sims.sims.isEmpty()) {
            Text(
              "No active SIM was found on this device.",
              style = MaterialTheme.typography.bodySmall,
              color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
          }
          // Warn when the saved SIM is no longer in the list.
          if (
            settings.subscriptionId != -1 &&
            sims.sims.none { it.subscriptionId == settings.subscriptionId }
          ) {
            // For example, with stored id 3 and listed ids 1 and 2, this warning shows; a null
            // simLabel is printed as "unknown". The default-SIM choice (-1) never triggers it.
            Text(
              "The previously selected SIM (${settings.simLabel ?: "unknown"}) is no longer " +
                "available. Choose another one.",
              style = MaterialTheme.typography.bodySmall,
              color = toneColors(Tone.BAD).first,
            )
          }
        }
        else -> {
          // multiSim chooses between the longer prompt and the short note.
          Text(
            if (ui.local.multiSim) {
              "This phone has more than one SIM. To pick a specific SIM, allow the app to " +
                "read the SIM list. This uses Android's Phone permission and is only needed " +
                "for choosing a SIM."
            } else {
              "Only needed on dual-SIM phones. Listing SIMs uses Android's Phone permission."
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
          // The permission button is offered only on multi-SIM phones; its result comes back
          // through the launcher, which refreshes the SIM list.
          if (ui.local.multiSim) {
            OutlinedButton(onClick = {
              phonePermission.launch(android.Manifest.permission.READ_PHONE_STATE)
            }) { Text("Allow reading the SIM list") }
          }
        }
      }
    }

    // ---- Timing -------------------------------------------------------------
    SectionCard("Timing") {
      // Input is cut to four digits, so at most 9999 can be entered. A value is forwarded only
      // when it is 5 or more: typing "3" shows the error and stores nothing, while "30" is stored
      // at once. An empty field counts as 0 and is flagged.
      OutlinedTextField(
        value = poll,
        onValueChange = { v ->
          poll = v.filter(Char::isDigit).take(4)
          poll.toIntOrNull()?.takeIf { it >= 5 }?.let(viewModel::setPollInterval)
        },
        label = { Text("Poll interval (seconds)") },
        supportingText = { Text("At least 5 seconds") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        isError = (poll.toIntOrNull() ?: 0) < 5,
        modifier = Modifier.fillMaxWidth(),
      )

      // Shown in seconds, stored in milliseconds; fractional seconds are allowed.
      OutlinedTextField(
        value = delaySeconds,
        onValueChange = { v ->
          delaySeconds = v.filter { it.isDigit() || it == '.' }.take(5)
          delaySeconds.toDoubleOrNull()?.let { seconds ->
            viewModel.setMessageDelay((seconds * 1000).toLong())
          }
        },
        label = { Text("Delay between messages (seconds)") },
        supportingText = { Text("Wait time between two consecutive messages") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        isError = delaySeconds.toDoubleOrNull() == null,
        modifier = Modifier.fillMaxWidth(),
      )
    }

    // ---- Development: mock mode ---------------------------------------------
    SectionCard("Development") {
      // The weighted column takes the remaining width, so the switch stays pinned at the end of
      // the row.
      Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
          Text("Mock mode", style = MaterialTheme.typography.titleSmall)
          Text(
            "Simulates the server and SMS results. Never sends a real SMS, and keeps its " +
              "history separate from live data.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
        // There is no save button here: each toggle calls setMockMode straight away, and the
        // switch shows the stored value.
        Switch(
          checked = settings.mockMode,
          onCheckedChange = viewModel::setMockMode,
        )
      }
      // The warning pill appears only while ui.gatewayEnabled is true.
      if (ui.gatewayEnabled) {
        StatusPill(
          "Changing this stops the gateway",
          Tone.WARN,
        )
      }
    }

    // ---- Device info --------------------------------------------------------
    SectionCard("This device") {
      Text("Device ID", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
      // A blank device ID is shown as a dash.
      Text(
        settings.deviceId.ifBlank { "—" },
        style = MaterialTheme.typography.bodyMedium,
      )
      Text(
        "A random ID created when the app was installed. It identifies this phone to the " +
          "server and contains no hardware information.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }

    // Adds room below the last card at the end of the scroll.
    Spacer(Modifier.height(8.dp))
  }
}

/**
 * Whole seconds print without a decimal part, while fractional ones use Double's default text. For
 * example, 2000 gives "2" and 1500 gives "1.5".
 */
private fun formatSeconds(millis: Long): String =
  (millis / 1000.0).let { seconds -> if (seconds == seconds.toLong().toDouble()) seconds.toLong().toString() else seconds.toString() }

/**
 * The whole row is the click target, with the radio-button role, so tapping the label selects the
 * option too.
 */
@Composable
private fun SimOption(
  label: String,
  description: String?,
  selected: Boolean,
  onSelect: () -> Unit,
) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .selectable(selected = selected, onClick = onSelect, role = Role.RadioButton)
      .padding(vertical = 6.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // A null onClick leaves click handling to the row's selectable modifier, so a tap is handled
    // once.
    RadioButton(selected = selected, onClick = null)
    Spacer(Modifier.width(12.dp))
    Column(horizontalAlignment = Alignment.Start) {
      Text(label, style = MaterialTheme.typography.bodyLarge)
      // SIM rows pass a null description, so only the default-SIM option shows a second line.
      if (description != null) {
        Text(
          description,
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }
    }
  }
}
