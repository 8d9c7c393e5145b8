/*
 * Checks the shell's tab navigation between Dashboard, History and Settings. It also checks that
 * every resource id in the generated R class resolves back to its type and name.
 */
package com.renlania.gateway.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import com.renlania.gateway.R
import org.junit.Assert.assertEquals
import org.junit.Test

class ShellTest : ScreenTest() {
    @Test
    fun `the shell opens Dashboard, History and Settings`() {
        launch()
        // Excluding the tab role tells the screen's heading apart from the tab with the same
        // label.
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

    @Test
    fun `every resource that R names resolves under its id`() {
        for (type in R::class.java.declaredClasses) for (field in type.declaredFields) {
            val id = field.getInt(null)
            assertEquals(type.simpleName, app.resources.getResourceTypeName(id))
            // Resource entry names may hold dots where the R field names have underscores, so dots
            // are replaced before comparing.
            assertEquals(field.name, app.resources.getResourceEntryName(id).replace('.', '_'))
        }
    }
}
