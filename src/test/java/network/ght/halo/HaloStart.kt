package network.ght.halo

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import network.ght.halo.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import stubs.StubHaloServer
import java.io.File

// The start, run by name (see the README): Halo against the stand-in server on this machine.
// -Darm=true clicks ARMED first; -Dsay takes the messages to send, split by "|".
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HaloStart {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val server = StubHaloServer()
        startLink(server.url)
        rule.waitUntil(10_000) { HaloApp.controller.status.value.connected }
        if (System.getProperty("arm") == "true") rule.onNodeWithText("DISARMED").performClick()
        System.getProperty("say", "").split("|").filter { it.isNotBlank() }.forEach { rule.say(it) }
        HaloApp.controller.messages.value.forEach { println("${it.role.uppercase()}: ${it.text}") }
        HaloApp.controller.audit.value.forEach { println("activity: ${it.action} ${if (it.ok) "ok" else "not ok"}: ${it.summary}") }
        val shot = rule.screenshot(rule.activity)
        File("target/halo.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/halo.png")
        HaloApp.controller.disconnect()
        server.close()
    }
}
