/*
 * Lists setting rows and runs an action when one is clicked, chosen by matching the row title
 * against fixed Turkish labels. Some actions only show a toast; others toggle a stored preference,
 * open the PIN or language dialog, or start an update. The adapter owns the mutable items list:
 * the click handler and updateVersionItem both replace a row with a copy carrying a new
 * description, then redraw it through notifyItemChanged.
 */
package com.melderix.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.melderix.R
import com.melderix.SettingItem
import com.melderix.dialogs.LanguageDialog
import com.melderix.dialogs.PinLockDialog
import com.melderix.helpers.UpdateHelper

class SettingsAdapter(
    private val items: MutableList<SettingItem>,
    private val context: Context
) : RecyclerView.Adapter<SettingsAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.textTitle)
        val description: TextView = view.findViewById(R.id.textDescription)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_setting, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        holder.description.text = item.description

        // A title that matches no branch falls to else, which reports that no action is defined,
        // so renaming a row disconnects its action.
        holder.itemView.setOnClickListener {
            when (item.title) {
                "Arayüz Ayarları" -> {
                    Toast.makeText(context, "Tema değişimi yakında aktif olacak.", Toast.LENGTH_SHORT).show()
                }

                "Otomatik Başlat" -> {
                    // Flips auto_play_enabled, which reads as false when never stored: the first
                    // click saves true and the row's description becomes Açık, and the next click
                    // saves false and shows Kapalı.
                    val prefs = context.getSharedPreferences("MeldeRixPrefs", Context.MODE_PRIVATE)
                    val current = prefs.getBoolean("auto_play_enabled", false)
                    val newValue = !current
                    prefs.edit().putBoolean("auto_play_enabled", newValue).apply()

                    val status = if (newValue) "açıldı" else "kapatıldı"
                    Toast.makeText(context, "Otomatik başlat $status", Toast.LENGTH_SHORT).show()
                    items[position] = items[position].copy(description = if (newValue) "Açık" else "Kapalı")
                    notifyItemChanged(position)
                }

                "PIN Değiştir" -> {
                    // Change mode verifies the old PIN before saving a new one; the empty callback
                    // is used only by unlock mode.
                    PinLockDialog(context, {}, isChangeMode = true).show()
                }

                "Uygulama Bilgisi" -> {
                    Toast.makeText(context, "MeldeRix Player v1.0.0", Toast.LENGTH_SHORT).show()
                }

                "Güncelleme" -> {
                    UpdateHelper(context).startUpdate()
                }
                "Dil Seçimi" -> {
                    LanguageDialog(context) {
                        Toast.makeText(context, "Dil değiştirildi. Uygulama yeniden başlatılmalı.", Toast.LENGTH_LONG).show()
                    }.show()
                }
                else -> {
                    Toast.makeText(context, "${item.title} için işlem tanımlanmadı.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Rewrites the description of the first row titled Uygulama Bilgisi to show the given version;
     * without such a row nothing changes.
     */
    fun updateVersionItem(newVersion: String) {
        val index = items.indexOfFirst { it.title == "Uygulama Bilgisi" }
        if (index != -1) {
            items[index] = items[index].copy(description = "Sürüm: $newVersion")
            notifyItemChanged(index)
        }
    }
}
