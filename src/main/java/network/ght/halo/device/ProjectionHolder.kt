package network.ght.halo.device

import android.content.Intent

/** The screen-capture consent, kept until a projection is started from it. */
object ProjectionHolder {
    var resultCode = 0
    var data: Intent? = null

    fun hasConsent() = data != null
}
