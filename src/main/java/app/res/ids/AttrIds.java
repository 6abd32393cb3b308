/*
 * Holds int constants, two of which end StyleableAttrs.STYLEABLE_FIVE.
 */
package app.res.ids;

public final class AttrIds {
    public static final int ATTR_ID_ONE = 2130968620;
    public static final int ATTR_ID_THREE = 2130968768;
    public static final int ATTR_ID_TWO = 2130968740;
}
