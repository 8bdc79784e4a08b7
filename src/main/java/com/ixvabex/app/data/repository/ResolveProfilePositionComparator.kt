package com.ixvabex.app.data.repository

import com.ixvabex.app.data.remote.RemotePhotoDto

// Falls back to the photo position when the previous comparator sees a tie.
class ResolveProfilePositionComparator(
    private val previous: Comparator<RemotePhotoDto>,
) : Comparator<RemotePhotoDto> {
    /**
     * A nonzero result from previous wins; only on a tie does lower position sort first.
     */
    override fun compare(a: RemotePhotoDto, b: RemotePhotoDto): Int = previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.position, b.position)
}
