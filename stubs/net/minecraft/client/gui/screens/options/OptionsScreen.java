// Stand-in for the game's OptionsScreen: a few labelled buttons; Done closes it.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class OptionsScreen extends Screen {
    public OptionsScreen() {
        super(Component.literal("Options"));
    }

    @Override
    protected void init() {
        int left = width / 2 - 155, top = height / 6;
        addRenderableWidget(new Button(left, top, 150, 20, Component.literal("FOV: 70"), () -> {}));
        addRenderableWidget(new Button(left + 160, top, 150, 20, Component.literal("Video Settings..."), () -> {}));
        addRenderableWidget(new Button(left, top + 24, 150, 20, Component.literal("Controls..."), () -> {}));
        // Done closes to no screen, where the game's returns to the screen it was opened from; the
        // buttons above do nothing here.
        addRenderableWidget(new Button(width / 2 - 100, height / 6 + 148, 200, 20, Component.literal("Done"),
                () -> Minecraft.getInstance().setScreen(null)));
    }
}
