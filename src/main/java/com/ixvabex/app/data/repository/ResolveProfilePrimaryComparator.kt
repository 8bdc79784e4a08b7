/*
 * A one-flag ordering with no tiebreak of its own.
 */
package com.ixvabex.app.data.repository

import com.ixvabex.app.data.remote.RemotePhotoDto

// Orders primary photos before the rest.
class ResolveProfilePrimaryComparator : Comparator<RemotePhotoDto> {
    /**
     * Comparing 1 with 0 gives a positive result, moving the non-primary photo after.
     */
    override fun compare(a: RemotePhotoDto, b: RemotePhotoDto): Int = compareValues(if (a.isPrimary) 0 else 1, if (b.isPrimary) 0 else 1)
}
