// Stand-in for the game's ProfilerFiller; nothing here profiles, so it is a plain type.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {};
}
