package com.renlania.gateway.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import org.junit.Test

class ShellTest : ScreenTest() {
    @Test
    fun `the shell opens Dashboard, History and Settings`() {
        launch()
        await(hasText("Dashboard") and !isTab)
        await("Start")

        openTab("History")
        await(hasText("History") and !isTab)
        await(hasText("All") and isSelectable())

        openTab("Settings")
        await(hasText("Settings") and !isTab)
        await("Server URL")

        openTab("Dashboard")
        await("Start")
    }
}
