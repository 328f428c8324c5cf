/*
 * Asks for a four-digit PIN stored in shared preferences under pin_code, falling back to a
 * built-in default when none is saved. In unlock mode the code is checked as soon as the fourth
 * digit arrives, and onPinSuccess runs on a match. In change mode the change button confirms the
 * old PIN and then the new one. Digits come from both the on-screen buttons and the hardware keys,
 * which share inputPin and the four masked boxes, so both paths must keep the same length rules.
 */
package com.melderix.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.melderix.R

class PinLockDialog(
    context: Context,
    private val onPinSuccess: () -> Unit,
    private val isChangeMode: Boolean = false
) : Dialog(context) {
    private val prefs = context.getSharedPreferences("pin_prefs", Context.MODE_PRIVATE)
    private var inputPin: String = ""
    private var newPin: String = ""
    /**
     * 0 while change mode waits for the old PIN, and 1 once that PIN has matched and the next
     * entry becomes the new PIN.
     */
    private var step = 0
    /**
     * Set in onCreate; dispatchKeyEvent also writes to these boxes.
     */
    private lateinit var pinBoxes: List<EditText>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = LayoutInflater.from(context).inflate(R.layout.pin_lock_dialog, null)
        setContentView(root)

        val pinMessage = findViewById<TextView>(R.id.pin_message)
        val btnChange = findViewById<Button>(R.id.btn_change_pin)
        pinBoxes = listOf(
            findViewById(R.id.pin_1),
            findViewById(R.id.pin_2),
            findViewById(R.id.pin_3),
            findViewById(R.id.pin_4)
        )

        if (isChangeMode) {
            pinMessage.text = "Eski PIN"
            btnChange?.visibility = View.VISIBLE
            btnChange?.setOnClickListener {
                // Presses with fewer than four digits do nothing, so a partial entry is never
                // compared or saved.
                if (inputPin.length == 4) {
                    val savedPin = prefs.getString("pin_code", "2580")
                    if (step == 0) {
                        if (inputPin == savedPin) {
                            step = 1
                            inputPin = ""
                            pinMessage.text = "Yeni PIN"
                            pinBoxes.forEach { it.setText("") }
                        } else {
                            Toast.makeText(context, "Yanlış PIN!", Toast.LENGTH_SHORT).show()
                            inputPin = ""
                            pinBoxes.forEach { it.setText("") }
                        }
                    } else if (step == 1) {
                        // No further check is made here: whatever four digits were entered become
                        // the stored PIN, and the dialog closes.
                        newPin = inputPin
                        prefs.edit().putString("pin_code", newPin).apply()
                        Toast.makeText(context, "PIN değiştirildi", Toast.LENGTH_SHORT).show()
                        dismiss()
                    }
                }
            }
        } else {
            pinMessage.text = "PIN girin"
            btnChange?.visibility = View.GONE
        }

        val buttons = listOf(
            Pair(R.id.btn_0, "0"), Pair(R.id.btn_1, "1"), Pair(R.id.btn_2, "2"),
            Pair(R.id.btn_3, "3"), Pair(R.id.btn_4, "4"), Pair(R.id.btn_5, "5"),
            Pair(R.id.btn_6, "6"), Pair(R.id.btn_7, "7"), Pair(R.id.btn_8, "8"),
            Pair(R.id.btn_9, "9")
        )
        for ((btnId, value) in buttons) {
            findViewById<Button>(btnId).setOnClickListener {
                // The length guard keeps the box index in range: the third digit makes the length
                // 3 and fills box index 2, and a fifth press is ignored.
                if (inputPin.length < 4) {
                    inputPin += value
                    pinBoxes[inputPin.length - 1].setText("•")
                    // Only unlock mode checks automatically; in change mode the input waits for
                    // the change button.
                    if (!isChangeMode && inputPin.length == 4) {
                        val savedPin = prefs.getString("pin_code", "2580")
                        if (inputPin == savedPin) {
                            // The dialog closes before the callback runs; a wrong PIN instead
                            // clears the input and the boxes so entry starts again.
                            dismiss()
                            onPinSuccess()
                        } else {
                            Toast.makeText(context, "Yanlış PIN!", Toast.LENGTH_SHORT).show()
                            inputPin = ""
                            pinBoxes.forEach { it.setText("") }
                        }
                    }
                }
            }
        }
        findViewById<Button>(R.id.btn_backspace)?.setOnClickListener {
            if (inputPin.isNotEmpty()) {
                // The index is taken before the digit is dropped, so deleting at length 2 clears
                // box index 1.
                val lastIndex = inputPin.length - 1
                inputPin = inputPin.dropLast(1)
                pinBoxes[lastIndex].setText("")
            }
        }
        findViewById<Button>(R.id.btn_cancel)?.setOnClickListener {
            dismiss()
        }
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are handled, so one press adds one digit instead of one for down
        // and another for up.
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
                    // Digit key codes are consecutive, so subtracting KEYCODE_0 gives the digit;
                    // for example, KEYCODE_7 becomes 7.
                    val value = (event.keyCode - KeyEvent.KEYCODE_0).toString()
                    if (inputPin.length < 4) {
                        inputPin += value
                        pinBoxes[inputPin.length - 1].setText("•")
                        if (!isChangeMode && inputPin.length == 4) {
                            val savedPin = prefs.getString("pin_code", "2580")
                            if (inputPin == savedPin) {
                                dismiss()
                                onPinSuccess()
                            } else {
                                Toast.makeText(context, "Yanlış PIN!", Toast.LENGTH_SHORT).show()
                                inputPin = ""
                                pinBoxes.forEach { it.setText("") }
                            }
                        }
                    }
                    return true
                }
                KeyEvent.KEYCODE_DEL -> {
                    if (inputPin.isNotEmpty()) {
                        val lastIndex = inputPin.length - 1
                        inputPin = inputPin.dropLast(1)
                        pinBoxes[lastIndex].setText("")
                    }
                    return true
                }
                else -> {}
            }
        }
        // Other keys and all key-up events reach the default handling, while digit and delete
        // presses are consumed even when the entry is full or empty.
        return super.dispatchKeyEvent(event)
    }
}
