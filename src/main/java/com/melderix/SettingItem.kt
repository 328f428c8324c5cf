package com.melderix

/**
 * One row of the settings list. SettingsAdapter replaces a row with copy(description = ...).
 */
data class SettingItem(val title: String, val description: String)
