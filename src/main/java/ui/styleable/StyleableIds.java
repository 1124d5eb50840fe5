package ui.styleable;

/**
 * Holds only constant attribute-id arrays and is never instantiated.
 */
public abstract class StyleableIds {

    /**
     * Each array is kept in ascending order, as obtainStyledAttributes expects. A value's position
     * is its TypedArray index, so inserting one shifts later indexes.
     */
    public static final int[] frameAttrs = new int[]{
        16843173,
        16843551,
        16844359,
        2130903084,
        2130903622
    };
    public static final int[] fontAttrs = new int[]{
        2130903525,
        2130903526,
        2130903527,
        2130903528,
        2130903529,
        2130903530,
        2130903531
    };
    public static final int[] viewAttrs = new int[]{
        16844082,
        16844083,
        16844095,
        16844143,
        16844144,
        2130903523,
        2130903532,
        2130903533,
        2130903534,
        2130904173
    };
    public static final int[] textAttrs = new int[]{
        16843165,
        16843166,
        16843169,
        16843170,
        16843171,
        16843172,
        16843265,
        16843275,
        16844048,
        16844049,
        16844050,
        16844051
    };
    public static final int[] sizeAttrs = new int[]{16843173, 16844052};
}
