package com.renlania.gateway.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renlania.gateway.ui.theme.LocalStatusColors

@Composable
fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
  Card(modifier = Modifier.fillMaxWidth()) {
    Column(
      modifier = Modifier.padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
      content()
    }
  }
}

@Composable
fun StatusPill(text: String, tone: Tone) {
  val (fg, bg) = toneColors(tone)
  Surface(color = bg, contentColor = fg, shape = RoundedCornerShape(50)) {
    Text(
      text,
      style = MaterialTheme.typography.labelMedium,
      modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
    )
  }
}

/** Returns the tone's (text colour, container colour). */
@Composable
fun toneColors(tone: Tone): Pair<Color, Color> {
  val c = LocalStatusColors.current
  return when (tone) {
    Tone.GOOD -> c.good to c.goodContainer
    Tone.INFO -> c.info to c.infoContainer
    Tone.WARN -> c.warn to c.warnContainer
    Tone.BAD -> c.bad to c.badContainer
    Tone.NEUTRAL -> c.neutral to c.neutralContainer
  }
}

/** A label on the left and its value on the right. */
@Composable
fun LabeledValue(label: String, value: String) {
  Row(Modifier.fillMaxWidth()) {
    Text(
      label,
      style = MaterialTheme.typography.bodyMedium,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      modifier = Modifier.weight(1f),
    )
    Text(value, style = MaterialTheme.typography.bodyMedium)
  }
}
