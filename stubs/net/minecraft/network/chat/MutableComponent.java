// Stand-in for the game's MutableComponent: text with a style.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<ChatFormatting> style = new ArrayList<>();

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        style.add(format);
        return this;
    }

    @Override public String getString() { return text; }
    /**
     * The game's toString shows the structure, not just the text.
     */
    @Override public String toString() { return text; }
}
