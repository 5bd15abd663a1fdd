package network.ght.halo.device

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.view.accessibility.AccessibilityEvent
import network.ght.halo.HaloApp

/** Touch access: while the user has it switched on, taps are dispatched through it. */
class HaloAccessibilityService : AccessibilityService() {
    companion object {
        @Volatile
        var instance: HaloAccessibilityService? = null
    }

    override fun onServiceConnected() {
        instance = this
        HaloApp.controller.refreshStatus()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        HaloApp.controller.refreshStatus()
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    fun tap(x: Float, y: Float): Boolean {
        val stroke = GestureDescription.StrokeDescription(Path().apply { moveTo(x, y) }, 0, 50)
        return dispatchGesture(GestureDescription.Builder().addStroke(stroke).build(), null, null)
    }
}
