package com.ixvabex.app.core.designsystem

import androidx.compose.material3.Typography

// Material3's type scale as it is; the screens only pick its named styles.
val IxvabexTypography = Typography()
