package com.melderix

import java.util.Comparator

import kotlin.comparisons.compareValues

// Helper comparator for sorting by season first, then episode number
class SeriesEpisodeThenByComparator<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousResult = previous.compare(a, b)
        return if (previousResult != 0) previousResult else compareValues(
            (a as VodPlayerActivity.SeriesEpisode).episodeNumber,
            (b as VodPlayerActivity.SeriesEpisode).episodeNumber
        )
    }
}
