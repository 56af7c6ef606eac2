// Stand-in for the game's ChatFormatting: chat colours and styles.
package net.minecraft;

public enum ChatFormatting {
    RED(0xFF5555), GOLD(0xFFAA00), YELLOW(0xFFFF55), GREEN(0x55FF55), GRAY(0xAAAAAA), WHITE(0xFFFFFF), ITALIC(-1);

    /** RGB, or -1 for a style that is not a colour. */
    public final int color;

    ChatFormatting(int color) {
        this.color = color;
    }
}
