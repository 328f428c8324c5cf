/*
 * Immutable record of a series id, name and cover string, compared by all three.
 */
package com.melderix.models

data class Series(val seriesId: Int, val name: String, val cover: String)
