package com.melderix

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melderix.dialogs.PinLockDialog
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.AppHost
import stubs.StandInServer

/**
 * Starts the stand-in servers around each test and gives the tests the user's moves: open a
 * screen with the panel's credentials, press what shows a text, wait for the next screen.
 */
abstract class StandInTest {
    protected lateinit var stub: StandInServer
    protected val app get() = RuntimeEnvironment.getApplication()

    @Before fun startStandIn() { stub = StandInServer().start() }
    @After fun stopStandIn() { stub.close() }

    protected fun credentials(username: String = "demo", password: String = "demo123") = Intent()
        .putExtra("username", username).putExtra("password", password).putExtra("base_url", "http://panel.example")

    protected fun <T : Activity> open(activityClass: Class<T>, intent: Intent = credentials()): T =
        AppHost.launch(activityClass, intent.setClass(app, activityClass))

    /** The next screen the app starts, waiting for it while the looper runs. */
    protected fun nextScreen(timeoutMs: Long = 15_000): Intent? {
        var next: Intent? = null
        AppHost.runUntil(timeoutMs) { next = AppHost.nextStartedIntent(); next != null }
        return next
    }

    protected fun findText(root: View, text: String): TextView? = when {
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { findText(root.getChildAt(it), text) }
        else -> null
    }

    /** The view showing the text, scrolling the screen's lists to it as the user would. */
    protected fun scrollTo(activity: Activity, text: String): TextView? {
        val root = activity.window.decorView
        findText(root, text)?.let { return it }
        for (list in lists(root)) {
            for (position in 0 until (list.adapter?.itemCount ?: 0)) {
                list.scrollToPosition(position)
                AppHost.runUntil(200) { findText(root, text) != null }
                findText(root, text)?.let { return it }
            }
        }
        return null
    }

    private fun lists(root: View): List<RecyclerView> = when (root) {
        is RecyclerView -> listOf(root)
        is ViewGroup -> (0 until root.childCount).flatMap { lists(root.getChildAt(it)) }
        else -> emptyList()
    }

    /** The text of the view with this id in each row the list shows. */
    protected fun rowTexts(list: RecyclerView, id: Int): List<String> =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }

    /** Presses the row or button that shows the text, as a tap or OK on it would. */
    protected fun press(activity: Activity, text: String) {
        var view: View? = checkNotNull(scrollTo(activity, text)) { "no \"$text\" on screen" }
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        checkNotNull(view) { "\"$text\" is not pressable" }.performClick()
        AppHost.runUntil(500) { false }
    }

    protected fun waitFor(timeoutMs: Long = 15_000, done: () -> Boolean) = AppHost.runUntil(timeoutMs, done = done)

    protected fun pinDialog(): PinLockDialog = ShadowDialog.getShownDialogs().filterIsInstance<PinLockDialog>().last()

    /** Types the digits on the PIN pad of the dialog shown last. */
    protected fun enterPin(pin: String, dialog: PinLockDialog = pinDialog()) {
        val digits = listOf(R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4,
            R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9)
        pin.forEach { dialog.findViewById<Button>(digits[it - '0']).performClick() }
    }

    protected fun lastToast(): String? = ShadowToast.getTextOfLatestToast()
}
