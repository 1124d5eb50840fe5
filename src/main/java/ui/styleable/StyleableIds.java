/*
 * Holds attribute id arrays for color state list items, font families, font family entries,
 * gradient colors and gradient items, mixing platform attribute ids with raw numeric ids.
 */
package ui.styleable;

public abstract class StyleableIds {

    /**
     * In the first three arrays the platform attribute ids come first and the raw numeric ids
     * follow them; the two gradient arrays hold platform ids only.
     */
    public static final int[] colorStateListItemAttrs = new int[]{
        android.R.attr.color,
        android.R.attr.alpha,
        android.R.attr.lStar,
        2130903084,
        2130903622
    };
    /**
     * This array has no platform ids at all, only seven raw numeric ids.
     */
    public static final int[] fontFamilyAttrs = new int[]{
        2130903525,
        2130903526,
        2130903527,
        2130903528,
        2130903529,
        2130903530,
        2130903531
    };
    public static final int[] fontFamilyFontAttrs = new int[]{
        android.R.attr.font,
        android.R.attr.fontWeight,
        android.R.attr.fontStyle,
        android.R.attr.ttcIndex,
        android.R.attr.fontVariationSettings,
        2130903523,
        2130903532,
        2130903533,
        2130903534,
        2130904173
    };
    public static final int[] gradientColorAttrs = new int[]{
        android.R.attr.startColor,
        android.R.attr.endColor,
        android.R.attr.type,
        android.R.attr.centerX,
        android.R.attr.centerY,
        android.R.attr.gradientRadius,
        android.R.attr.tileMode,
        android.R.attr.centerColor,
        android.R.attr.startX,
        android.R.attr.startY,
        android.R.attr.endX,
        android.R.attr.endY
    };
    public static final int[] gradientColorItemAttrs = new int[]{android.R.attr.color, android.R.attr.offset};
}
