package com.ixvabex.app.data.repository

import com.ixvabex.app.data.remote.RemotePhotoDto
import java.util.Comparator
import kotlin.comparisons.compareValues

// Falls back to the photo position when the previous comparator sees a tie.
class FetchOwnImageUrlPositionComparator<T>(
    private val thisThenBy: Comparator<RemotePhotoDto>,
) : Comparator<RemotePhotoDto> {
    /**
     * A nonzero result from thisThenBy wins; only on a tie does lower position sort first.
     */
    override fun compare(a: RemotePhotoDto, b: RemotePhotoDto): Int = thisThenBy.compare(a, b).takeIf { it != 0 } ?: compareValues(a.position, b.position)
}
