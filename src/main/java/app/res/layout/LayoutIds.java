/*
 * Holds one public int constant and nothing else.
 */
package app.res.layout;

public final class LayoutIds {
    public static final int MAIN_LAYOUT = 2131230851;
}
