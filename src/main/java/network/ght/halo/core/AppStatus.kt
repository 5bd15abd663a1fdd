package network.ght.halo.core

data class AppStatus(
    val connected: Boolean = false,
    val armed: Boolean = false,
    val accessibilityOn: Boolean = false,
)
