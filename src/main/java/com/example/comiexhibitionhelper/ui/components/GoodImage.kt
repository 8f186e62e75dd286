/*
 * Reads a picture into a bitmap and draws it cropped to a rounded square, or draws a grey square
 * with a white picture icon in its place. The decode sits inside remember keyed on img, so it runs
 * again only when the string changes, not on every recomposition.
 */
package com.example.comiexhibitionhelper.ui.components

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp

/**
 * A good's picture from [img] (a content: or file: URI, or a file path); a grey box with a picture
 * icon when it can't be read.
 */
@Composable
fun GoodImage(img: String?, size: Dp, corner: Dp, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Any failure while opening or decoding is caught by runCatching and becomes null, which
    // selects the placeholder; a null img also gives null.
    val bitmap = remember(img) {
        img?.let {
            runCatching {
                val uri = Uri.parse(it)
                // A string with no scheme, such as /sdcard/a.jpg, is read as a plain file path;
                // anything with a scheme is opened through the content resolver.
                if (uri.scheme == null) java.io.File(it).inputStream().use(BitmapFactory::decodeStream)
                else context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
            }.getOrNull()
        }
    }
    val shaped = modifier.size(size).clip(RoundedCornerShape(corner))
    if (bitmap != null) {
        Image(bitmap.asImageBitmap(), contentDescription = null, modifier = shaped, contentScale = ContentScale.Crop)
    } else {
        Box(shaped.background(Color.LightGray), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.Image, contentDescription = null, tint = Color.White)
        }
    }
}
