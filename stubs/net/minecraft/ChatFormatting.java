// Stand-in for the game's ChatFormatting: chat colours and styles.
package net.minecraft;

public enum ChatFormatting {
    RED, GOLD, YELLOW, GREEN, GRAY, WHITE, ITALIC
}
