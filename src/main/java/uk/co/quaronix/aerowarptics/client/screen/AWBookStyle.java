/*
 * Shared ARGB colours for the book screens: leather and brass for the cover, paper tones, inks,
 * and faded or translucent washes. All fields are constants and the class cannot be created.
 */
package uk.co.quaronix.aerowarptics.client.screen;

public final class AWBookStyle {

    public static final int LEATHER = 0xFF3A2A1E;
    public static final int LEATHER_DARK = 0xFF20160F;
    public static final int LEATHER_LIGHT = 0xFF4E3A29;
    public static final int BRASS = 0xFFB08D57;
    public static final int BRASS_DARK = 0xFF7A6038;

    public static final int PAPER = 0xFFE9DCB8;
    public static final int PAPER_SHADE = 0xFFC6B388;
    public static final int PAPER_EDGE = 0xFFA38F66;

    public static final int INK_TITLE = 0xFF402A18;
    public static final int INK = 0xFF352C20;
    public static final int INK_SOFT = 0xFF6E5D45;
    public static final int RIFT_INK = 0xFF6D3696;
    public static final int RIFT_GLOW = 0xFFC86CFF;
    /**
     * An alpha of 0x55 makes the divider lines semi-transparent over the paper.
     */
    public static final int RULE = 0x558A7450;

    public static final int SEPIA = 0xFF4A331F;
    /**
     * SEPIA_FADED and SEPIA_GHOST keep SEPIA's RGB and lower only the alpha, to 0x99 and 0x44.
     */
    public static final int SEPIA_FADED = 0x994A331F;
    public static final int SEPIA_GHOST = 0x444A331F;

    /**
     * Has the same RGB as RIFT_INK, at alpha 0x55.
     */
    public static final int RIFT_WASH = 0x556D3696;

    public static final int RED_INK = 0xFF8E2E20;

    private AWBookStyle() {
    }
}
