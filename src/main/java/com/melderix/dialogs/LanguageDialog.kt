/*
 * Offers four interface languages in a list dialog and applies the chosen one to the context's
 * resources, then recreates the activity if the context is one and notifies the caller; cancelling
 * changes nothing.
 */
package com.melderix.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration

import java.util.Locale

class LanguageDialog(private val context: Context, private val onLanguageChanged: () -> Unit) {

    fun show() {
        val langs = arrayOf("Türkçe", "English", "Deutsch", "Dansk")
        val langCodes = arrayOf("tr", "en", "de", "da")

        AlertDialog.Builder(context)
            .setTitle("Dil Seçimi")
            .setItems(langs) { _, which ->
                val selectedLang = langCodes[which]
                val locale = Locale(selectedLang)
                Locale.setDefault(locale)
                val config = Configuration()
                config.setLocale(locale)
                context.resources.updateConfiguration(config, context.resources.displayMetrics)

                // Aktivite ise yeniden oluştur
                (context as? Activity)?.recreate()

                onLanguageChanged() // Callback ile dışarıya bildir
            }
            .setNegativeButton("İptal", null)
            .show()
    }
}
