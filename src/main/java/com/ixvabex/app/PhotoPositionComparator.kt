package com.ixvabex.app

import kotlin.comparisons.compareValues

class PhotoPositionComparator<T> : Comparator<T> {
    /**
     * Every element must be a ProfilePhotoUi, or the cast throws. Sorts by ascending position.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as ProfilePhotoUi).position, (b as ProfilePhotoUi).position)
}
