package network.ght.halo

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import network.ght.halo.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOfflineAndTogglesArm() {
        // The header's HALO and the empty state's HALO.
        assertEquals(2, rule.onAllNodesWithText("HALO").fetchSemanticsNodes().size)
        rule.onNodeWithText("offline").assertIsDisplayed()
        listOf("What device is this?", "What app is in the foreground?", "Read my clipboard", "What can you do on this device?")
            .forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        rule.onNodeWithText("DISARMED").performClick()
        rule.onNodeWithText("ARMED").performClick()
        rule.onNodeWithText("DISARMED").assertIsDisplayed()
    }
}
