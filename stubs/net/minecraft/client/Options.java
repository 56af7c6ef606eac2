// Stand-in for the game's Options: the key bindings, with the game's default keys, and hideGui.
package net.minecraft.client;

public class Options {
    public final KeyMapping[] keyMappings = {
            new KeyMapping("key.forward", 87), new KeyMapping("key.left", 65), new KeyMapping("key.back", 83),
            new KeyMapping("key.right", 68), new KeyMapping("key.jump", 32), new KeyMapping("key.sneak", 340),
            new KeyMapping("key.sprint", 341), new KeyMapping("key.inventory", 69), new KeyMapping("key.drop", 81),
            new KeyMapping("key.chat", 84), new KeyMapping("key.playerlist", 258), new KeyMapping("key.swapOffhand", 70)};
    public boolean hideGui;
}
