/*
 * Seeds two jobs in the current environment's repository, one left UNKNOWN by an attempt marked
 * uncertain. It then checks that the History screen filters by state, opens a message and retries
 * it back to QUEUED.
 */
package com.renlania.gateway.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performClick
import com.renlania.gateway.api.RemoteJob
import com.renlania.gateway.data.db.MessageState
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Test

class HistoryScreenTest : ScreenTest() {
    @Test
    fun `filters by state, opens a message and retries an unknown outcome`() {
        launch { setMockMode(false) }
        val repository = graph.currentEnvironment.value.repository
        io {
            repository.ingest(
                listOf(
                    RemoteJob("job-unknown", "+15550001", "hello", "claim-1"),
                    RemoteJob("job-queued", "+15550002", "hi", "claim-2"),
                ),
            )
            // beginAttempt works on the job ingested just above. markUncertain then gives it the
            // UNKNOWN state that the filter and Retry rely on.
            repository.beginAttempt("job-unknown", "attempt-1", 1, null)
            repository.markUncertain("attempt-1", "NO_CALLBACK", "No result from the radio.")
        }
        openTab("History")
        await("+15550002")

        // Selecting the UNKNOWN filter must hide the queued job's recipient.
        await(hasText("UNKNOWN") and isSelectable()).performClick()
        gone("+15550002")
        await(hasText("+15550001") and hasClickAction()).performClick()

        await("job-unknown")
        tap("Retry")
        gone("Retry")
        await("QUEUED")
        // Checks the stored state as well as the label on screen.
        assertEquals(MessageState.QUEUED, io { repository.observeMessage("job-unknown").first() }!!.message.state)
    }
}
