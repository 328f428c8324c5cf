// STAND-IN start (the host's part, see AppHost): launches MainActivity as Android would on a
// device whose ANDROID_ID is -Ddevice.id, with StandInServer answering for the outside servers,
// follows each screen the app opens and prints what it shows, for -Dstart.seconds of real time.
// Run it with the command in README.md.
package stubs

import android.app.Activity
import com.melderix.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class AppStart {

    @Test
    fun start() {
        val deviceId = System.getProperty("device.id") ?: error("give the device's ANDROID_ID with -Ddevice.id=...")
        val seconds = (System.getProperty("start.seconds") ?: "20").toLong()
        StandInServer().start().use {
            AppHost.setDeviceId(deviceId)
            var activity: Activity = AppHost.launch(MainActivity::class.java)
            var shown = ""
            AppHost.runUntil(timeoutMs = seconds * 1000) {
                AppHost.nextStartedIntent()?.let { activity = AppHost.launch(it) }
                val screen = "== ${activity.javaClass.simpleName}\n" +
                    AppHost.visibleTexts(activity).joinToString("\n") { "   " + it.replace("\n", "\n   ") }
                if (screen != shown) {
                    println(screen)
                    shown = screen
                }
                false
            }
        }
    }
}
