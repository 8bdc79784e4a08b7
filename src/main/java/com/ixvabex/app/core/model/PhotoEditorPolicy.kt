package com.ixvabex.app.core.model

/**
 * Deleting the only photo promotes nothing, even when it is primary.
 */
object PhotoEditorPolicy {

    /** True when deleting primary photo should promote another photo. */
    fun shouldPromoteReplacement(isPrimary: Boolean, totalPhotosBeforeDelete: Int): Boolean =
        isPrimary && totalPhotosBeforeDelete > 1
}
