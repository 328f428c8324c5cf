/*
 * Every field is mutable; the four trailing strings default to empty when omitted.
 */
package com.melderix.models

data class Movie(
    var name: String,
    var streamId: Int,
    var iconUrl: String,
    var extension: String,
    var rating: String = "",
    var releaseDate: String = "",
    var streamUrlOverride: String = "",
    var categoryId: String = "" 
)
