/*
 * Orders profile photos by their position field, smallest first, via compareValues.
 */
package com.ixvabex.app

class PhotoPositionComparator : Comparator<ProfilePhotoUi> {
    /**
     * Sorts by ascending position.
     */
    override fun compare(a: ProfilePhotoUi, b: ProfilePhotoUi): Int = compareValues(a.position, b.position)
}
