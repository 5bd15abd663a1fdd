package network.ght.halo

import android.app.Application
import network.ght.halo.core.HaloController

class HaloApp : Application() {
    companion object {
        // One controller for the whole process, shared by the screen and the services.
        lateinit var controller: HaloController
    }

    override fun onCreate() {
        super.onCreate()
        controller = HaloController(this)
    }
}
