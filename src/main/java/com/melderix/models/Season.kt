/*
 * Wraps only a season number; two Seasons are equal when their numbers match.
 */
package com.melderix.models

data class Season(val seasonNumber: Int)
