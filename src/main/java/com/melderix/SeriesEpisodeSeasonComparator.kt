/*
 * Orders series episodes by season value alone; episodes from the same season compare as equal.
 */
package com.melderix

import java.util.Comparator

import kotlin.comparisons.compareValues

object SeriesEpisodeSeasonComparator : Comparator<VodPlayerActivity.SeriesEpisode> {
    override fun compare(a: VodPlayerActivity.SeriesEpisode, b: VodPlayerActivity.SeriesEpisode) =
        compareValues(a.season, b.season)
}
