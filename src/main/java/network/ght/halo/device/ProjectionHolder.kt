package network.ght.halo.device

import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The screen-capture consent, kept until a projection is started from it. */
object ProjectionHolder {
    var resultCode = 0
    // Snapshot state, so the Screen chip that reads it recomposes once consent arrives: the status
    // refresh alone emits nothing new, as the status itself does not change.
    var data: Intent? by mutableStateOf(null)

    fun hasConsent() = data != null
}
