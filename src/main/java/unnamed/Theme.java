package unnamed;

/**
 * Look settings: the colour table the menus paint with, and the user's display choices.
 */
public final class Theme {

    /**
     * Colours as 0xRRGGBB, by index. 26-56 are the list menu, 335-380 the grid menu; the other
     * slots are unused and stay 0.
     */
    public static int[] colors = new int[381];

    /** Menu style: 0 cascading list, 1 grid. */
    public static int style = 0;
    /** Layout: 0 keypad, 1 touch. */
    public static int layout = 0;
    /** Text size: 0 small, 1 medium, 2 large. */
    public static int textSize = 1;
    /** Colour scheme chosen in the menu, 0 to 4. */
    public static int colorScheme = 0;
    /** 0 while previews of long input cells are off. */
    public static int previewMode = 0;

    static {
        // List menu; "focused" is the level that has the focus, "unfocused" a parent level
        // behind it.
        int[] list = {
            0xFFFFFF, // 26 focused level background
            0xE4EBF5, // 27 focused level inner border
            0x4A6FA5, // 28 focused level frame, also the shadow colour
            0xDCE8FA, // 29 focus bar gradient, first band
            0xF2F2F2, // 30 unfocused level background
            0xA0A0A0, // 31 disabled text and separator, focused level
            0x0F2A50, // 32 focused row text, focused level
            0x202020, // 33 text and arrows, focused level
            0x666666, // 34 text and arrows, unfocused level
            0x4A6FA5, // 35 (unused by the menus) accent
            0xFFFFFF, // 36 (unused by the menus) accent text
            0xE2E2E2, // 37 unfocused level inner border
            0x8C8C8C, // 38 unfocused level frame
            0xBEBEBE, // 39 disabled text and separator, unfocused level
            0xD0D0D0, // 40 (unused by the menus)
            0xE8E8E8, // 41 (unused by the menus)
            0x4A6FA5, // 42 (unused by the menus)
            0x7A8AA3, // 43 key cap fill
            0xA7B4C8, // 44 key cap top highlight
            0xFFFFFF, // 45 key cap text
            0x34578C, // 46 key cap fill on the focused row
            0x6787B6, // 47 key cap top highlight on the focused row
            0xFFFFFF, // 48 key cap text on the focused row
            0xCDCDCD, // 49 key cap fill on a disabled row
            0xE0E0E0, // 50 key cap top highlight on a disabled row
            0x8A8A8A, // 51 key cap text on a disabled row
            0x333333, // 52 focused row text, unfocused level
            0xCBDDF7, // 53 focus bar gradient
            0xBAD2F3, // 54 focus bar gradient
            0xA9C6EF, // 55 focus bar gradient
            0x98BBEB  // 56 focus bar gradient, last band
        };
        System.arraycopy(list, 0, colors, 26, list.length);

        // Grid menu.
        int[] grid = {
            0xF4F6FA, // 335 grid background
            0x4A6FA5, // 336 grid frame
            // 337-344 header gradient
            0xE9F0FA, 0xE1EAF8, 0xD9E5F6, 0xD1DFF4, 0xC9DAF2, 0xC1D4F0, 0xB9CFEE, 0xB1C9EC,
            0xFFFFFF, // 345 header top line
            0x0F2A50, // 346 header text
            0x203050, // 347 back cell text
            // 348-355 back cell gradient
            0xF5F5F5, 0xEEEEEE, 0xE7E7E7, 0xE0E0E0, 0xD9D9D9, 0xD2D2D2, 0xCBCBCB, 0xC4C4C4,
            0xFFFFFF, // 356 selected back cell text
            // 357-364 selected back cell gradient
            0x6F8FC0, 0x6687B9, 0x5D7FB2, 0x5477AB, 0x4B6FA4, 0x42679D, 0x395F96, 0x30578F,
            0xFFFFFF, // 365 cell background
            0x202020, // 366 cell text
            0xA0A0A0, // 367 disabled cell text
            0x4A6FA5, // 368 submenu mark
            // 369-378 selected cell gradient
            0xE3EDFB, 0xDAE7F9, 0xD1E1F7, 0xC8DBF5, 0xBFD5F3, 0xB6CFF1, 0xADC9EF, 0xA4C3ED,
            0x9BBDEB, 0x92B7E9,
            0x0F2A50, // 379 selected cell text
            0x203050  // 380 submenu mark on the selected cell
        };
        System.arraycopy(grid, 0, colors, 335, grid.length);
    }
}
