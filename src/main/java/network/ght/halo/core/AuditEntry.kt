package network.ght.halo.core

data class AuditEntry(val action: String, val summary: String, val ok: Boolean)
