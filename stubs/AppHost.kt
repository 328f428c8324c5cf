// STAND-IN for the Android host: on a device the system starts the app's activities, runs their
// main looper and shows their windows. Here Robolectric is that host; this file only does the
// host's part for the start command (AppStart) and the tests: it sets the device's ANDROID_ID,
// starts an activity, follows the activities the app starts, runs the main looper with real
// network answers arriving in between, delivers remote keys and reads what a screen shows.
package stubs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

object AppHost {

    fun setDeviceId(deviceId: String) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, deviceId)
    }

    fun <T : Activity> launch(activityClass: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(activityClass, intent).setup().get()

    /** Starts the activity an intent names, as the system does for startActivity. */
    @Suppress("UNCHECKED_CAST")
    fun launch(intent: Intent): Activity =
        launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)

    /** The next intent the app passed to startActivity, or null. */
    fun nextStartedIntent(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /**
     * Runs the main looper in steps of stepMs of device time, with a short real pause between steps
     * for network answers, until done() holds or timeoutMs of real time passed. Returns done().
     */
    fun runUntil(timeoutMs: Long = 15_000, stepMs: Long = 50, done: () -> Boolean): Boolean {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            if (done()) return true
            Thread.sleep(5)
        }
        return done()
    }

    /**
     * A key from the remote, held for holdMs of device time: the window gets it first, and an
     * arrow that nothing used moves the focus, as the system's input stage does.
     */
    fun pressKey(activity: Activity, keyCode: Int, holdMs: Long = 0) {
        val handled = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        if (holdMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        val direction = when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
            KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
            else -> null
        }
        if (!handled && direction != null) activity.window.decorView.findFocus()?.focusSearch(direction)?.requestFocus(direction)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The texts of the visible text views of a window, in layout order. */
    fun visibleTexts(root: View): List<String> {
        if (!root.isShown) return emptyList()
        if (root is TextView) return listOf(root.text.toString()).filter { it.isNotBlank() }
        if (root is ViewGroup) return (0 until root.childCount).flatMap { visibleTexts(root.getChildAt(it)) }
        return emptyList()
    }

    fun visibleTexts(activity: Activity): List<String> = visibleTexts(activity.window.decorView)
}
