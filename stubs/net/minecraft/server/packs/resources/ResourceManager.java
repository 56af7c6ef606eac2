// Stand-in for the game's ResourceManager: the data packs in force, as folders, in load order.
package net.minecraft.server.packs.resources;

import java.nio.file.Path;
import java.util.List;

public record ResourceManager(List<Path> packs) {}
