/*
 * Immutable record pairing a title, an Int icon id and a content type string.
 */
package com.melderix.models

data class DashboardItem(val title: String, val iconResId: Int, val contentType: String)
