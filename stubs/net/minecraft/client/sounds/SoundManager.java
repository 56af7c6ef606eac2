// Stand-in for the game's SoundManager: no speaker here, so a sound played is reported instead.
package net.minecraft.client.sounds;

import java.util.function.Consumer;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    private final Consumer<String> out;

    public SoundManager(Consumer<String> out) {
        this.out = out;
    }

    public void play(SimpleSoundInstance sound) {
        out.accept("sound " + sound.sound().getLocation() + " pitch " + sound.pitch() + " volume " + sound.volume());
    }
}
