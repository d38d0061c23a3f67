/*
 * Adds View and TextView helpers for layout direction, visibility, inflation and alignment,
 * guarding API 17 attributes with SDK checks so older devices fall back to gravity alone.
 */
package unnamed

import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

inline fun <T : View> T.isRtl(): Boolean
		= Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
			&& resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

/**
 * A Button whose text is empty or only whitespace counts as not visible even when its visibility
 * is VISIBLE.
 */
fun <T : View> T.isEffectivelyVisible(): Boolean =
		if (this is Button) this.visibility == View.VISIBLE
				&& !this.text.trim().isBlank()
		else visibility == View.VISIBLE

inline fun <T : View> T.isHidden(): Boolean = !isEffectivelyVisible()

/**
 * Inflates without attaching, so root only supplies layout params and the caller adds the view.
 */
inline fun <R> ViewGroup.inflate(layoutRes: Int, root: ViewGroup = this): R =
		LayoutInflater.from(context).inflate(layoutRes, root, false) as R

fun TextView.setStartAligned() {
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		textAlignment = View.TEXT_ALIGNMENT_VIEW_START
	}
	gravity = Gravity.START or Gravity.CENTER_VERTICAL
}

fun TextView.setEndAligned() {
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		textAlignment = View.TEXT_ALIGNMENT_VIEW_END
	}
	gravity = Gravity.END or Gravity.CENTER_VERTICAL
}
