package com.renlania.gateway.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import com.renlania.gateway.R
import com.renlania.gateway.ui.dashboard.DashboardScreen
import com.renlania.gateway.ui.history.HistoryScreen
import com.renlania.gateway.ui.settings.SettingsScreen
import com.renlania.gateway.ui.theme.GatewayTheme

private enum class Tab(val label: String, val icon: Int) {
  DASHBOARD("Dashboard", R.drawable.ic_nav_dashboard),
  HISTORY("History", R.drawable.ic_nav_history),
  SETTINGS("Settings", R.drawable.ic_nav_settings),
}

@Composable
fun GatewayApp() {
  GatewayTheme {
    var selected by rememberSaveable { mutableIntStateOf(0) }
    Scaffold(
      bottomBar = {
        NavigationBar {
          Tab.entries.forEachIndexed { index, tab ->
            NavigationBarItem(
              selected = selected == index,
              onClick = { selected = index },
              icon = { Icon(painterResource(tab.icon), contentDescription = null) },
              label = { Text(tab.label) },
            )
          }
        }
      },
    ) { innerPadding ->
      Box(Modifier.fillMaxSize().padding(innerPadding)) {
        when (Tab.entries[selected]) {
          Tab.DASHBOARD -> DashboardScreen()
          Tab.HISTORY -> HistoryScreen()
          Tab.SETTINGS -> SettingsScreen()
        }
      }
    }
  }
}
