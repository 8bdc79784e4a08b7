package com.ixvabex.app.core.designsystem

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * Material3 components read these slots through MaterialTheme.shapes once IxvabexTheme installs
 * them.
 */
val IxvabexShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(14.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(28.dp),
    extraLarge = RoundedCornerShape(36.dp)
)

// Named roles on top of the slots: cards use the large shape (IxvabexDimensions.cardRadius), photos
// and avatars the medium one, buttons the small one (IxvabexDimensions.smallRadius).
val Shapes.card: Shape get() = large
val Shapes.media: Shape get() = medium
val Shapes.button: Shape get() = small
