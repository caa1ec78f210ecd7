/*
 * Static lookups on the theme and resources of the context passed in: attribute resource ids and
 * colours, a theme wrapper, and the column layout values, which can differ between configurations.
 */
package com.ixlerel.dev6716.app753457;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a context's theme, and the app's column layout settings.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The resource id a theme attribute refers to (a style, say), or 0 when the theme does not
	 * set it.
	 */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		// With resolveRefs true, references are followed to the final value; an attribute holding
		// a literal value rather than a reference also leaves resourceId at 0.
		return value.resourceId;
	}

	/**
	 * The colour of a theme attribute, the default colour for a colour state list, or 0 when the
	 * theme does not set it.
	 */
	public static int getAttrColor(Context context, int attr) {
		return getAttrColor(context, attr, 0);
	}

	private static int getAttrColor(Context context, int attr, int defaultColor) {
		// The attribute array has one element, so the colour sits at index 0; recycle in the
		// finally releases the TypedArray even if getColor throws.
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		try {
			return a.getColor(0, defaultColor);
		} finally {
			a.recycle();
		}
	}

	/**
	 * The context with a theme (a theme overlay, say) applied over its own.
	 */
	public static Context getThemedContext(Context context, int themeResId) {
		// Makes a new wrapper on each call; nothing is cached.
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The theme's primary text colour.
	 */
	public static int getPrimaryColor(Context context) {
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The theme's secondary text colour, or the primary colour when the theme sets none.
	 */
	public static int getSecondaryColor(Context context, int primaryColor) {
		return getAttrColor(context, android.R.attr.textColorSecondary, primaryColor);
	}

	/**
	 * Whether the layout has a secondary column, which lists size their columns against.
	 */
	public static boolean hasSecondaryColumn(Context context) {
		// Read from resources, so the answer can differ between configurations.
		return context.getResources().getBoolean(R.bool.has_secondary_column);
	}

	/**
	 * The secondary column's width in pixels.
	 */
	public static int getSecondaryColumnWidth(Context context) {
		// getDimensionPixelSize converts the dimension to whole pixels for the current display
		// density.
		return context.getResources().getDimensionPixelSize(R.dimen.secondary_column_width);
	}
}
