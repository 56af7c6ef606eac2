// Stand-in for the game's Advancement: its display, which recipe unlocks do not have.
package net.minecraft.advancements;

import java.util.Optional;

public record Advancement(Optional<DisplayInfo> display) {}
