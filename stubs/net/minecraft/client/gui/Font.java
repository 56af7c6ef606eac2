// Stand-in for the game's Font: a fixed advance of 6 pixels a character, lines 9 high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int ADVANCE = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        // Every code point counts a fixed 6 pixels here, unlike the game's Font, which adds up
        // each glyph's own advance, so narrow and wide letters measure the same in this stub.
        return text.codePointCount(0, text.length()) * ADVANCE;
    }

    /** Wraps at spaces to fit the width; a word longer than a line is cut. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / ADVANCE);
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                while (word.length() > perLine) {
                    if (line.length() > 0) out.add(new FormattedCharSequence(line.toString()));
                    out.add(new FormattedCharSequence(word.substring(0, perLine)));
                    line.setLength(0);
                    word = word.substring(perLine);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
                    out.add(new FormattedCharSequence(line.toString()));
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            out.add(new FormattedCharSequence(line.toString()));
        }
        return out;
    }
}
