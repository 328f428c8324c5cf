/*
 * Groups constant string keys, one per setting, so that callers compare and store identical
 * literals.
 */
package com.melderix

object SettingKeys {
    const val INTERFACE = "interface"
    const val AUTOPLAY = "autoplay"
    const val LANGUAGE = "language"
    const val ACCOUNT = "account"
    const val CHANGE_PIN = "change_pin"
    const val ADULT_PIN = "adult_pin"
    const val UPDATE = "update"
    const val APP_INFO = "app_info"
}
