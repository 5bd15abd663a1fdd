package network.ght.halo.core

import android.content.Context
import android.os.Build
import android.util.Base64
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import network.ght.halo.device.DeviceActions
import network.ght.halo.device.HaloAccessibilityService
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

class HaloController(private val context: Context) {
    private val _status = MutableStateFlow(AppStatus())
    private val _messages = MutableStateFlow(listOf<ChatMessage>())
    private val _audit = MutableStateFlow(listOf<AuditEntry>())
    private val _trace = MutableStateFlow("")
    val status: StateFlow<AppStatus> = _status
    val messages: StateFlow<List<ChatMessage>> = _messages
    val audit: StateFlow<List<AuditEntry>> = _audit
    val trace: StateFlow<String> = _trace

    private val http = OkHttpClient()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val actions = DeviceActions(context)
    private var wanted = false
    private var socket: WebSocket? = null
    private var reply: CompletableDeferred<String?>? = null

    fun arm() = _status.update { it.copy(armed = true) }

    fun disarm() = _status.update { it.copy(armed = false) }

    fun refreshStatus() = _status.update { it.copy(accessibilityOn = HaloAccessibilityService.instance != null) }

    suspend fun send(text: String) {
        _messages.update { it + ChatMessage("user", text) }
        _trace.value = ""
        val waiting = CompletableDeferred<String?>()
        reply = waiting
        val frame = JSONObject().put("type", "chat").put("text", text).toString()
        // Null from the wait means the link dropped before the server replied.
        val answer = if (_status.value.connected && socket?.send(frame) == true) {
            waiting.await() ?: "The link to the Halo server was lost before it replied."
        } else {
            "Offline: the Halo server can't be reached, so nothing was sent."
        }
        _messages.update { it + ChatMessage("halo", answer) }
    }

    @Synchronized
    fun connect() {
        wanted = true
        val url = context.getSharedPreferences("halo", Context.MODE_PRIVATE).getString("server", "ws://127.0.0.1:8765")!!
        socket = http.newWebSocket(Request.Builder().url(url).build(), Link())
    }

    @Synchronized
    fun disconnect() {
        wanted = false
        socket?.close(1000, null)
        socket = null
        dropped()
    }

    private fun dropped() {
        _status.update { it.copy(connected = false) }
        reply?.complete(null)
    }

    // Runs a call from the server, or refuses it while disarmed; either way it is logged and answered.
    private fun call(ws: WebSocket, f: JSONObject) {
        val action = f.getString("action")
        val (ok, text) = if (!_status.value.armed) false to "disarmed" else {
            _trace.value = "running $action"
            runCatching { actions.run(action, f.optJSONObject("args") ?: JSONObject()) }
                .fold({ true to it }, { false to (it.message ?: it.toString()) })
        }
        val summary = if (ok && action == "screenshot") "${Base64.decode(text, Base64.DEFAULT).size} bytes PNG" else text
        _audit.update { it + AuditEntry(action, summary, ok) }
        ws.send(JSONObject().put("type", "result").put("id", f.getString("id")).put("ok", ok).put("text", text).toString())
    }

    private inner class Link : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (webSocket !== socket) return
            _status.update { it.copy(connected = true) }
            val names = JSONArray(listOf("device_info", "foreground_app", "clipboard", "screenshot", "tap"))
            val hello = JSONObject().put("type", "hello").put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            webSocket.send(hello.put("actions", names).toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val f = JSONObject(text)
            when (f.optString("type")) {
                "trace" -> _trace.value = f.optString("text")
                "reply" -> reply?.complete(f.optString("text"))
                "call" -> scope.launch { call(webSocket, f) }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            lost(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = lost(webSocket)

        // A stale socket's end is ignored; the current one's is retried while the link is wanted.
        private fun lost(webSocket: WebSocket) {
            synchronized(this@HaloController) {
                if (webSocket !== socket) return
                socket = null
            }
            dropped()
            scope.launch {
                delay(3000)
                synchronized(this@HaloController) { if (wanted && socket == null) connect() }
            }
        }
    }
}
