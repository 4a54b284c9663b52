/*
 * Draws the brand drawable clipped to 8dp rounded corners. It has no content description, so
 * accessibility services treat it as decorative, and callers size it through the modifier.
 */
package com.solvozo.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun BrandMark(modifier: Modifier = Modifier) {
  Image(
    painter = painterResource(id = R.drawable.ic_brand_mark),
    contentDescription = null,
    modifier = modifier.clip(RoundedCornerShape(8.dp)),
  )
}
