package network.ght.halo

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Process
import android.provider.Settings
import android.speech.RecognizerIntent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import network.ght.halo.device.HaloAccessibilityService
import network.ght.halo.device.ProjectionHolder
import network.ght.halo.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder
import stubs.StubHaloServer

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val server = StubHaloServer()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val status = HaloApp.controller.status

    @Before
    fun armed() {
        // The holder outlives a test.
        ProjectionHolder.data = null
        startLink(server.url)
        rule.waitUntil(10_000) { status.value.connected }
        rule.onNodeWithText("DISARMED").performClick()
    }

    @After
    fun stop() {
        HaloApp.controller.disconnect()
        server.close()
    }

    private fun resumed(pkg: String, minutesAgo: Int, type: Int = Event.ACTIVITY_RESUMED) = EventBuilder.buildEvent()
        .setPackage(pkg).setEventType(type).setTimeStamp(System.currentTimeMillis() - minutesAgo * 60_000L).build()

    // The chip's dot is drawn in the "on" green only while it is on.
    private fun chipIsOn(label: String): Boolean {
        val b = rule.onNodeWithText(label).fetchSemanticsNode().boundsInRoot
        val shot = rule.screenshot(rule.activity)
        return (b.left.toInt() until b.right.toInt()).any { x ->
            (b.top.toInt() until b.bottom.toInt()).any { y -> shot.getPixel(x, y) == 0xFF34D399.toInt() }
        }
    }

    @Test
    fun actionsReturnTheirResults() {
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", "meet at 6"))
        val usage = shadowOf(app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        // The newest resumed app wins; a pause after it, or a resume over an hour ago, does not.
        listOf(resumed("com.example.old", 90), resumed("com.example.notes", 20), resumed("com.example.mail", 5), resumed("com.example.x", 1, Event.ACTIVITY_PAUSED))
            .forEach { usage.addEvent(it) }
        val touch = Robolectric.buildService(HaloAccessibilityService::class.java).create()
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(touch.get())
        assertTrue(status.value.accessibilityOn)

        assertEquals("robolectric robolectric, Android 15 (API 35)", rule.say("What device is this?"))
        assertEquals("meet at 6", rule.say("Read my clipboard"))
        assertEquals("com.example.mail", rule.say("What app is in the foreground?"))
        assertEquals("tapped 10, 20", rule.say("tap 10 20"))
        assertEquals(1, shadowOf(touch.get()).gesturesDispatched.size)
        touch.unbind()
        assertFalse(status.value.accessibilityOn)
    }

    @Test
    fun failuresSaySo() {
        assertEquals("Could not clipboard: clipboard is empty", rule.say("Read my clipboard"))
        assertEquals("Could not foreground_app: no app seen in the last hour; grant usage access", rule.say("What app is in the foreground?"))
        assertEquals("Could not screenshot: no screen-capture consent; tap Screen", rule.say("take a screenshot"))
        // Robolectric has no projection service, so with consent the path ends where the system refuses it.
        ProjectionHolder.data = Intent("consent")
        assertEquals("Could not screenshot: screen capture was refused", rule.say("take a screenshot"))
        assertEquals("Could not tap: touch access is off; turn on Touch", rule.say("tap 1 2"))
    }

    @Test
    fun grantChipsAndMic() {
        val activity = shadowOf(rule.activity)
        // Usage access shows as granted only while the app op allows it; disarming redraws the chips.
        assertTrue(chipIsOn("Usage"))
        shadowOf(app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager)
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        rule.onNodeWithText("ARMED").performClick()
        assertFalse(chipIsOn("Usage"))
        rule.onNodeWithText("Touch").performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, activity.nextStartedActivity.action)
        rule.onNodeWithText("Usage").performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, activity.nextStartedActivity.action)
        // An OK consent is kept and turns the chip on; a later cancel leaves it in place.
        assertFalse(chipIsOn("Screen"))
        val consent = Intent("consent")
        rule.onNodeWithText("Screen").performClick()
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, consent)
        rule.onNodeWithText("Screen").performClick()
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertSame(consent, ProjectionHolder.data)
        assertTrue(chipIsOn("Screen"))

        rule.onNodeWithContentDescription("Voice").performClick()
        val heard = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("tap 3 4", "tap 3 for"))
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, heard)
        rule.onNode(hasSetTextAction()).assert(hasText("tap 3 4"))
    }
}
