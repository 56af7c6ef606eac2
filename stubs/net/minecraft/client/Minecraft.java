// Stand-in for the game's Minecraft client: its window, screen, player, input, textures, sound and
// connection. Opening and closing a screen posts NeoForge's screen events on the game bus.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ScreenEvent;

public class Minecraft {
    private static Minecraft instance;

    public Screen screen;
    public LocalPlayer player;
    public final Font font = new Font();
    public final Options options = new Options();
    public final MouseHandler mouseHandler = new MouseHandler();
    private final Window window;
    private final IEventBus gameBus;
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager;
    private ClientPacketListener connection;

    public Minecraft(Window window, IEventBus gameBus, Consumer<String> speaker) {
        this.window = window;
        this.gameBus = gameBus;
        this.soundManager = new SoundManager(speaker);
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }
    public Window getWindow() { return window; }
    public TextureManager getTextureManager() { return textureManager; }
    public SoundManager getSoundManager() { return soundManager; }
    public ClientPacketListener getConnection() { return connection; }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    /** Opens a screen, or closes the open one with null. A cancelled Opening keeps the old screen. */
    public void setScreen(Screen next) {
        if (next != null && gameBus.post(new ScreenEvent.Opening(screen, next)).isCanceled()) return;
        if (screen != null) gameBus.post(new ScreenEvent.Closing(screen));
        screen = next;
        if (next != null) next.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }
}
