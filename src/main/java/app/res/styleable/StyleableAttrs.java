/*
 * Groups int values into arrays, each listed in ascending order, plus index constants for reading
 * positions in STYLEABLE_TRIPLE and STYLEABLE_PAIR.
 */
package app.res.styleable;

public final class StyleableAttrs {
    // Indices into STYLEABLE_TRIPLE
    public static final int INDEX_FIRST = 0;
    // Indices into STYLEABLE_PAIR
    public static final int INDEX_ONE = 1;
    /**
     * The value 1 gives 16842960 from STYLEABLE_TRIPLE but 16842961 from STYLEABLE_PAIR, so each
     * index fits only its own array.
     */
    public static final int INDEX_SECOND = 1;
    /**
     * 2 is in range only for STYLEABLE_TRIPLE, which has length 3.
     */
    public static final int INDEX_THIRD = 2;
    public static final int INDEX_ZERO = 0;
    /**
     * Ends with the values of AttrIds.ATTR_ID_ONE and ATTR_ID_TWO.
     */
    public static final int[] STYLEABLE_FIVE = new int[]{16843173, 16843551, 16844359, 2130968620, 2130968740};
    public static final int[] STYLEABLE_SEVEN = new int[]{2130968713, 2130968714, 2130968715, 2130968716, 2130968717, 2130968718, 2130968719};
    public static final int[] STYLEABLE_TEN = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130968711, 2130968720, 2130968721, 2130968722, 2130968861};
    public static final int[] STYLEABLE_TRIPLE = new int[]{16842755, 16842960, 16842961};
    /**
     * Keeps entries 0 and 2 of STYLEABLE_TRIPLE, so TRIPLE[2] equals PAIR[1].
     */
    public static final int[] STYLEABLE_PAIR = new int[]{16842755, 16842961};
    public static final int[] STYLEABLE_TWELVE = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] STYLEABLE_OTHER_PAIR = new int[]{16843173, 16844052};
}
