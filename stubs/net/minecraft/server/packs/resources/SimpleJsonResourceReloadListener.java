// Stand-in for the game's SimpleJsonResourceReloadListener: on a reload, reads every
// data/<ns>/<folder>/**/*.json of the data packs and hands them to apply() by id "ns:path".
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SimpleJsonResourceReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleJsonResourceReloadListener.class);
    private final Gson gson;
    private final String directory;

    protected SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    protected abstract void apply(Map<ResourceLocation, JsonElement> files, ResourceManager rm, ProfilerFiller profiler);

    /** A later pack replaces an earlier one's file of the same id; a file that cannot be read is skipped. */
    public void reload(ResourceManager rm, ProfilerFiller profiler) {
        // This stub reads and applies in one call on the caller's thread; the game reads on a
        // background worker and calls apply on the main thread afterwards.
        Map<ResourceLocation, JsonElement> files = new TreeMap<>();
        for (Path pack : rm.packs()) {
            Path data = pack.resolve("data");
            if (!Files.isDirectory(data)) continue;
            try (Stream<Path> namespaces = Files.list(data)) {
                for (Path ns : namespaces.filter(Files::isDirectory).toList()) {
                    Path dir = ns.resolve(directory);
                    if (!Files.isDirectory(dir)) continue;
                    List<Path> jsons;
                    try (Stream<Path> walk = Files.walk(dir)) {
                        jsons = walk.filter(f -> f.toString().endsWith(".json")).toList();
                    }
                    for (Path f : jsons) {
                        String rel = dir.relativize(f).toString().replace('\\', '/');
                        String id = ns.getFileName() + ":" + rel.substring(0, rel.length() - 5);
                        try (Reader r = Files.newBufferedReader(f)) {
                            ResourceLocation loc = ResourceLocation.parse(id);
                            JsonElement json = gson.fromJson(r, JsonElement.class);
                            if (json != null) files.put(loc, json);
                        } catch (RuntimeException | IOException e) {
                            LOGGER.error("Couldn't parse data file {} from {}: {}", id, f, e.toString());
                        }
                    }
                }
            } catch (IOException e) {
                LOGGER.error("Couldn't read data pack {}: {}", pack, e.toString());
            }
        }
        apply(files, rm, profiler);
    }
}
