package network.ght.halo.core

/** [role] is "user" or "halo". */
data class ChatMessage(val role: String, val text: String)
