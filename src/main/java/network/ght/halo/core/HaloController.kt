package network.ght.halo.core

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class HaloController(private val context: Context) {
    private val _status = MutableStateFlow(AppStatus())
    private val _messages = MutableStateFlow(listOf<ChatMessage>())
    private val _audit = MutableStateFlow(listOf<AuditEntry>())
    private val _trace = MutableStateFlow("")
    val status: StateFlow<AppStatus> = _status
    val messages: StateFlow<List<ChatMessage>> = _messages
    val audit: StateFlow<List<AuditEntry>> = _audit
    val trace: StateFlow<String> = _trace

    fun arm() = _status.update { it.copy(armed = true) }

    fun disarm() = _status.update { it.copy(armed = false) }

    fun refreshStatus() {}

    suspend fun send(text: String) {}

    fun connect() {}

    fun disconnect() {}
}
