/*
 * Value record for one channel; Serializable, and only epgNow and progress can be reassigned.
 */
package com.melderix.models

import java.io.Serializable

data class Channel(
    val name: String, 
    val streamId: Int, 
    val icon: String, 
    val containerExtension: String = "",
    var epgNow: String = "",
    var progress: Int = 0,
    val tvgId: String = "",
    val score: Int = 0
) : Serializable
