// Stand-in for the Halo server, which commands the phone and is not rebuilt here. It speaks the
// app's protocol on 127.0.0.1 and picks its answer by keywords, for the tests and the start.
package stubs

import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import java.net.InetAddress
import java.util.Base64

class StubHaloServer(port: Int = 0) : WebSocketListener() {
    private val server = MockWebServer()
    private var actions = listOf<String>()
    private val calls = mutableMapOf<String, String>()
    private var lastId = 0
    val url: String

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(this@StubHaloServer)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        url = "ws://127.0.0.1:${server.port}"
    }

    fun close() = server.shutdown()

    override fun onMessage(webSocket: WebSocket, text: String) {
        println("server got: ${text.take(200)}")
        val f = JSONObject(text)
        when (f.getString("type")) {
            "hello" -> actions = f.getJSONArray("actions").let { a -> List(a.length()) { a.getString(it) } }
            "chat" -> chat(webSocket, f.getString("text").lowercase())
            "result" -> {
                val action = calls.remove(f.getString("id"))
                val result = f.getString("text")
                reply(webSocket, when {
                    !f.getBoolean("ok") -> "Could not $action: $result"
                    action == "screenshot" -> "Screenshot: ${Base64.getDecoder().decode(result).size} bytes PNG"
                    else -> result
                })
            }
        }
    }

    private fun chat(ws: WebSocket, text: String) {
        ws.send(JSONObject().put("type", "trace").put("text", "reading: $text").toString())
        val tap = Regex("tap (\\d+) (\\d+)").find(text)
        when {
            "can you do" in text -> reply(ws, "I can: ${actions.joinToString()}")
            "clipboard" in text -> call(ws, "clipboard")
            "foreground" in text -> call(ws, "foreground_app")
            "screen" in text -> call(ws, "screenshot")
            tap != null -> call(ws, "tap", JSONObject().put("x", tap.groupValues[1].toInt()).put("y", tap.groupValues[2].toInt()))
            "device" in text -> call(ws, "device_info")
            else -> reply(ws, "I know: can you do, clipboard, foreground, screen, tap X Y, device.")
        }
    }

    private fun call(ws: WebSocket, action: String, args: JSONObject = JSONObject()) {
        val id = "${++lastId}"
        calls[id] = action
        ws.send(JSONObject().put("type", "call").put("id", id).put("action", action).put("args", args).toString())
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
    }

    private fun reply(ws: WebSocket, text: String) = ws.send(JSONObject().put("type", "reply").put("text", text).toString())
}
