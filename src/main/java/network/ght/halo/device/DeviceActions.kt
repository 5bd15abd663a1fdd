package network.ght.halo.device

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.media.ImageReader
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.util.Base64
import org.json.JSONObject
import java.io.ByteArrayOutputStream

/** The actions the server may call; each returns its result text or throws with a short message. */
class DeviceActions(private val context: Context) {
    fun run(action: String, args: JSONObject): String = when (action) {
        "device_info" -> "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        "foreground_app" -> foregroundApp()
        "clipboard" -> (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
            ?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString()
            ?.takeIf { it.isNotEmpty() } ?: error("clipboard is empty")
        "screenshot" -> screenshot()
        "tap" -> {
            val x = args.getInt("x")
            val y = args.getInt("y")
            val touch = HaloAccessibilityService.instance ?: error("touch access is off; turn on Touch")
            if (!touch.tap(x.toFloat(), y.toFloat())) error("the tap was not dispatched")
            "tapped $x, $y"
        }
        else -> error("unknown action: $action")
    }

    // Without usage access the query comes back empty, so no event and no access look the same.
    private fun foregroundApp(): String {
        val now = System.currentTimeMillis()
        val events = (context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager).queryEvents(now - 3_600_000, now)
        val e = UsageEvents.Event()
        var app: String? = null
        var at = 0L
        while (events.hasNextEvent()) {
            events.getNextEvent(e)
            if (e.eventType == UsageEvents.Event.ACTIVITY_RESUMED && e.timeStamp >= at) {
                app = e.packageName
                at = e.timeStamp
            }
        }
        return app ?: error("no app seen in the last hour; grant usage access")
    }

    private fun screenshot(): String {
        val consent = ProjectionHolder.data ?: error("no screen-capture consent; tap Screen")
        val projection = (context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager)
            .getMediaProjection(ProjectionHolder.resultCode, consent) ?: error("screen capture was refused")
        val m = context.resources.displayMetrics
        val reader = ImageReader.newInstance(m.widthPixels, m.heightPixels, PixelFormat.RGBA_8888, 2)
        val display = projection.createVirtualDisplay(
            "halo", m.widthPixels, m.heightPixels, m.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, null,
        )
        try {
            // The first frame takes a moment to arrive; give up after about three seconds.
            val image = (1..30).firstNotNullOfOrNull { Thread.sleep(100); reader.acquireLatestImage() }
                ?: error("no frame came from the screen")
            val plane = image.planes[0]
            val bmp = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, image.height, Bitmap.Config.ARGB_8888)
            bmp.copyPixelsFromBuffer(plane.buffer)
            image.close()
            val png = ByteArrayOutputStream()
            Bitmap.createBitmap(bmp, 0, 0, m.widthPixels, m.heightPixels).compress(Bitmap.CompressFormat.PNG, 100, png)
            return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
        } finally {
            display.release()
            reader.close()
            projection.stop()
        }
    }
}
