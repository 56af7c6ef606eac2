// Stand-in for the game's DisplayInfo: the title shown in the advancements screen.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

public class DisplayInfo {
    private final Component title;

    public DisplayInfo(Component title) {
        this.title = title;
    }

    public Component getTitle() { return title; }
}
