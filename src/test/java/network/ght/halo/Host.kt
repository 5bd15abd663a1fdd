package network.ght.halo

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import network.ght.halo.core.ConnectionService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// Plays Android's part at the start: points the "server" setting at the url and creates the
// service that MainActivity asked for.
fun startLink(url: String) {
    val app = ApplicationProvider.getApplicationContext<Application>()
    app.getSharedPreferences("halo", Context.MODE_PRIVATE).edit().putString("server", url).commit()
    Robolectric.buildService(ConnectionService::class.java, shadowOf(app).nextStartedService).create()
}

// Types and sends one message, waits for the answer and returns it.
fun ComposeTestRule.say(text: String): String {
    val messages = HaloApp.controller.messages
    val before = messages.value.size
    onNode(hasSetTextAction()).performTextInput(text)
    onNodeWithContentDescription("Send").performClick()
    waitUntil(10_000) { messages.value.size >= before + 2 }
    return messages.value.last().text
}

// What the window shows; needs @GraphicsMode(NATIVE).
fun ComposeTestRule.screenshot(activity: Activity): Bitmap {
    waitForIdle()
    val view = activity.window.decorView
    val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    runOnUiThread { view.draw(Canvas(shot)) }
    return shot
}
