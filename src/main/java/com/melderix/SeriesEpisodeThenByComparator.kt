/*
 * Wraps another episode comparator and uses episode numbers only to break its ties, so the wrapped
 * order takes precedence.
 */
package com.melderix

import java.util.Comparator

import kotlin.comparisons.compareValues

// Helper comparator for sorting by season first, then episode number
class SeriesEpisodeThenByComparator(
    private val previous: Comparator<VodPlayerActivity.SeriesEpisode>
) : Comparator<VodPlayerActivity.SeriesEpisode> {
    override fun compare(a: VodPlayerActivity.SeriesEpisode, b: VodPlayerActivity.SeriesEpisode): Int {
        val previousResult = previous.compare(a, b)
        // Episode numbers decide only when the wrapped comparator returns 0.
        return if (previousResult != 0) previousResult else compareValues(
            a.episodeNumber,
            b.episodeNumber
        )
    }
}
