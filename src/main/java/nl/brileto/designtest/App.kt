/*
 * Stores the running Application in App.instance when it is created and initializes Dexter with
 * it; instance is unset until then.
 */
package nl.brileto.designtest

import android.app.Application
import com.karumi.dexter.Dexter

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        Dexter.initialize(this)
    }

    companion object {
        lateinit var instance: App
            private set
    }
}
