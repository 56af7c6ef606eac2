// Stand-in for the game's FormattedText: text that can be wrapped and drawn.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    static FormattedText of(String text) {
        return () -> text;
    }
}
