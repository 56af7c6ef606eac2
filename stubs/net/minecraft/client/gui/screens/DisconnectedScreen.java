// Stand-in for the game's DisconnectedScreen.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class DisconnectedScreen extends Screen {
    public DisconnectedScreen() {
        super(Component.literal("Disconnected"));
    }
}
