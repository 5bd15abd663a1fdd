package network.ght.halo

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import network.ght.halo.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.StubHaloServer
import java.net.ServerSocket

@RunWith(AndroidJUnit4::class)
class LinkTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val server = StubHaloServer()

    @After
    fun stop() {
        HaloApp.controller.disconnect()
        server.close()
    }

    @Test
    fun suggestionGoesToServerAndReplyShows() {
        startLink(server.url)
        rule.waitUntil(10_000) { HaloApp.controller.status.value.connected }
        rule.onNodeWithText("online").assertIsDisplayed()
        rule.onNodeWithText("What can you do on this device?").performClick()
        rule.waitUntil(10_000) { HaloApp.controller.messages.value.size == 2 }
        rule.onNodeWithText("I can: device_info, foreground_app, clipboard, screenshot, tap").assertIsDisplayed()
        assertEquals("reading: what can you do on this device?", HaloApp.controller.trace.value)
    }

    @Test
    fun callsRunOnlyWhileArmedAndAreLogged() {
        startLink(server.url)
        rule.waitUntil(10_000) { HaloApp.controller.status.value.connected }
        assertEquals("Could not device_info: disarmed", rule.say("What device is this?"))
        rule.onNodeWithText("Device activity").performClick()
        rule.onNodeWithText("1").assertIsDisplayed()
        rule.onNodeWithText("disarmed").assertIsDisplayed()
        rule.onNodeWithText("DISARMED").performClick()
        rule.say("What device is this?")
        assertEquals(listOf(false, true), HaloApp.controller.audit.value.map { it.ok })
    }

    @Test
    fun offlineUntilTheServerComesUpThenFollowsIt() {
        val port = ServerSocket(0).use { it.localPort }
        val online = { HaloApp.controller.status.value.connected }
        startLink("ws://127.0.0.1:$port")
        assertEquals("Offline: the Halo server can't be reached, so nothing was sent.", rule.say("hello"))
        rule.onNodeWithText("offline").assertIsDisplayed()
        // The link is retried while wanted, and a server that goes away shows at once.
        val late = StubHaloServer(port)
        rule.waitUntil(10_000) { online() }
        late.close()
        rule.waitUntil(10_000) { !online() }
    }
}
