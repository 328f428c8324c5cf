/*
 * Immutable record for one episode; equality compares all four fields, including streamId.
 */
package com.melderix.models

data class Episode(val title: String, val episodeNumber: Int, val streamId: Int, val containerExtension: String)
