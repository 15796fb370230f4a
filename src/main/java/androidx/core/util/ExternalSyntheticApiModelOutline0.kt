@file:JvmName("ExternalSyntheticApiModelOutline0")

package androidx.core.util

import android.graphics.ImageDecoder
import android.graphics.Insets
import android.graphics.Rect
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable
import android.os.LocaleList
import android.text.PrecomputedText
import android.text.TextPaint
import android.view.DisplayCutout
import java.util.Locale

// Outlined calls to newer platform APIs, kept apart so callers can guard them by API level.

fun asImageDecoderOnHeaderDecodedListener(listener: Any): ImageDecoder.OnHeaderDecodedListener {
    // Unchecked cast: throws ClassCastException for any other object, so callers must pass only
    // listener instances.
    return listener as ImageDecoder.OnHeaderDecodedListener
}

fun newAdaptiveIconDrawable(background: Drawable, foreground: Drawable): AdaptiveIconDrawable {
    return AdaptiveIconDrawable(background, foreground)
}

fun newLocaleList(locales: Array<Locale?>?): LocaleList {
    // The !! throws NullPointerException on a null array; null elements still pass through to
    // LocaleList, which expects non-null locales.
    return LocaleList(*locales!!)
}

fun newPrecomputedTextParamsBuilder(paint: TextPaint): PrecomputedText.Params.Builder {
    return PrecomputedText.Params.Builder(paint)
}

fun newDisplayCutout(safeInsets: Insets, boundLeft: Rect, boundTop: Rect, boundRight: Rect, boundBottom: Rect, waterfallInsets: Insets): DisplayCutout {
    // Arguments go through in order: safe insets, left, top, right, bottom bounding rects, then
    // waterfall insets.
    return DisplayCutout(safeInsets, boundLeft, boundTop, boundRight, boundBottom, waterfallInsets)
}

fun newDisplayCutoutWithBounds(safeInsets: Rect, boundingRects: MutableList<Rect?>?): DisplayCutout {
    return DisplayCutout(safeInsets, boundingRects)
}

fun noOp() {}
