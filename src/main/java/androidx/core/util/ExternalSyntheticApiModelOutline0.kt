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

fun asImageDecoderOnHeaderDecodedListener(o: Any): ImageDecoder.OnHeaderDecodedListener {
    // Unchecked cast: throws ClassCastException when o is not a listener, so callers must pass
    // only listener instances.
    return o as ImageDecoder.OnHeaderDecodedListener
}

fun newAdaptiveIconDrawable(drawable: Drawable, drawable1: Drawable): AdaptiveIconDrawable {
    return AdaptiveIconDrawable(drawable, drawable1)
}

fun newLocaleList(locales: Array<Locale?>?): LocaleList {
    // The !! throws NullPointerException on a null array; null elements still pass through to
    // LocaleList, which expects non-null locales.
    return LocaleList(*locales!!)
}

fun newPrecomputedTextParamsBuilder(paint: TextPaint): PrecomputedText.Params.Builder {
    return PrecomputedText.Params.Builder(paint)
}

fun newDisplayCutout(insets: Insets, rect: Rect, rect1: Rect, rect2: Rect, rect3: Rect, insets1: Insets): DisplayCutout {
    // Arguments go through in order: safe insets, left, top, right, bottom bounding rects, then
    // waterfall insets.
    return DisplayCutout(insets, rect, rect1, rect2, rect3, insets1)
}

fun newDisplayCutoutWithBounds(rect: Rect, list: MutableList<Rect?>?): DisplayCutout {
    return DisplayCutout(rect, list)
}

fun noOp() {}
