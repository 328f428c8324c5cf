/*
 * Exercises PinLockDialog on a bare activity, entering digits with its on-screen buttons or with
 * number keys and counting how often the unlock callback runs. 2580 is expected to unlock and
 * close the dialog. A wrong four-digit entry must be cleared with a toast while the dialog stays
 * open, backspace or DEL must drop the last digit, and cancel must close the dialog without
 * calling back.
 */
package com.melderix

import android.app.Activity
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import com.melderix.dialogs.PinLockDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PinLockDialogTest {
    private var unlocked = 0
    /**
     * JUnit builds a new instance for each test, so every test gets a freshly shown dialog and a
     * counter that starts at zero.
     */
    private val dialog = PinLockDialog(Robolectric.buildActivity(Activity::class.java).setup().get(), { unlocked++ })
        .apply { show() }

    private fun tap(vararg ids: Int) = ids.forEach { dialog.findViewById<Button>(it).performClick() }
    private fun box(id: Int) = dialog.findViewById<EditText>(id).text.toString()

    @Test
    fun rightPinByButtonsCallsBack() {
        tap(R.id.btn_2, R.id.btn_5, R.id.btn_8, R.id.btn_0)
        assertEquals(1, unlocked)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun rightPinByNumberKeysCallsBack() {
        for (key in listOf(KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_0)) {
            // Only the key-down event is asserted as consumed; the up event is sent just to
            // complete the press.
            assertTrue(dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key)))
            dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        }
        assertEquals(1, unlocked)
    }

    @Test
    fun backspaceRemovesTheLastDigit() {
        tap(R.id.btn_2, R.id.btn_9)
        // After two digits the second box shows a bullet, and backspace must empty it again.
        assertEquals("•", box(R.id.pin_2))
        tap(R.id.btn_backspace)
        assertEquals("", box(R.id.pin_2))
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5))
        // The 5 is removed by DEL, so 2 followed by 5, 8 and 0 makes 2580 and unlocks exactly
        // once.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        tap(R.id.btn_5, R.id.btn_8, R.id.btn_0)
        assertEquals(1, unlocked)
    }

    @Test
    fun wrongPinIsRefusedAndCleared() {
        tap(R.id.btn_1, R.id.btn_1, R.id.btn_1, R.id.btn_1)
        assertEquals(0, unlocked)
        // The check runs on the fourth digit, and a wrong PIN must show this toast and empty the
        // boxes.
        assertEquals("Yanlış PIN!", ShadowToast.getTextOfLatestToast())
        assertEquals("", box(R.id.pin_1))
        assertTrue(dialog.isShowing)
    }

    @Test
    fun cancelClosesWithoutCallback() {
        tap(R.id.btn_2, R.id.btn_cancel)
        assertFalse(dialog.isShowing)
        assertEquals(0, unlocked)
    }
}
