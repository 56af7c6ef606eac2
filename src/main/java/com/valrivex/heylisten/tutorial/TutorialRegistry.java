/*
 * Keeps a static table of tutorials keyed by "namespace:path", rebuilt on each datapack reload and
 * then overlaid with tutorials from ConfigTutorials.scan(). LOADED holds the parsed tutorials and
 * SOURCES records under the same keys whether each came from a datapack or from config, so the two
 * maps are changed together. Problems from both sources are logged and summed for one summary
 * line. reloadConfig swaps only the config entries, and get resolves an id exactly or by its bare
 * path.
 */
package com.valrivex.heylisten.tutorial;

import com.google.gson.JsonElement;
import com.valrivex.heylisten.HeyListen;
import com.valrivex.heylisten.tutorial.TutorialSpec.Tutorial;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Loads tutorials from two places.
 *
 * Datapacks: files under data/&lt;namespace&gt;/heylisten/tutorials/ are read by
 * this reload listener, each under the id "&lt;ns&gt;:&lt;path&gt;".
 *
 * {@code config/heylisten/tutorials/}: read through {@link ConfigTutorials}.
 *
 * A config tutorial that reuses a datapack id overrides it (with a log line).
 * Problems found while parsing are logged and counted.
 */
public final class TutorialRegistry extends SimpleJsonResourceReloadListener {

    /**
     * Insertion order matters here: the bare-path lookup in get returns the first match, and
     * datapack ids are inserted before config-only ids.
     */
    private static final Map<String, Tutorial> LOADED = new LinkedHashMap<>();
    private static final Map<String, String> SOURCES = new LinkedHashMap<>();

    public TutorialRegistry() {
        super(HeyListen.GSON, "heylisten/tutorials");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager rm, ProfilerFiller p) {
        LOADED.clear();
        SOURCES.clear();
        int problems = 0;

        for (Map.Entry<ResourceLocation, JsonElement> e : files.entrySet()) {
            ResourceLocation loc = e.getKey();
            // The listener hands over keys without directory or extension, so
            // data/foo/heylisten/tutorials/intro.json is registered as "foo:intro".
            String id = loc.getNamespace() + ":" + loc.getPath();
            try {
                if (!e.getValue().isJsonObject()) {
                    HeyListen.LOGGER.warn("[Hey, Listen!] {} is not a json object, skipped", id);
                    continue;
                }
                Tutorial t = TutorialSpec.parse(id, e.getValue().getAsJsonObject());
                LOADED.put(id, t);
                SOURCES.put(id, "datapack");
                for (String pr : t.problems()) {
                    HeyListen.LOGGER.warn("[Hey, Listen!] {}: {}", id, pr);
                    problems++;
                }
            } catch (RuntimeException ex) {
                // A file whose parse throws is logged and left out, and the loop carries on with
                // the next file.
                HeyListen.LOGGER.error("[Hey, Listen!] failed to read {}: {}", id, ex.toString());
            }
        }
        // Counted before the config merge, because config entries can replace datapack keys.
        int fromPacks = LOADED.size();

        Map<String, Tutorial> fromConfig = ConfigTutorials.scan();
        for (Map.Entry<String, Tutorial> e : fromConfig.entrySet()) {
            // On a shared key the put below replaces the datapack tutorial and SOURCES flips to
            // "config".
            if (LOADED.containsKey(e.getKey())) {
                HeyListen.LOGGER.info("[Hey, Listen!] config/heylisten/tutorials overrides {}", e.getKey());
            }
            LOADED.put(e.getKey(), e.getValue());
            SOURCES.put(e.getKey(), "config");
            for (String pr : e.getValue().problems()) {
                HeyListen.LOGGER.warn("[Hey, Listen!] {}: {}", e.getKey(), pr);
                problems++;
            }
        }

        for (String pr : ConfigTutorials.problems()) {
            HeyListen.LOGGER.warn("[Hey, Listen!] config/heylisten/tutorials/{}", pr);
            problems++;
        }

        // The total can be below the sum of the two counts: 3 datapack files plus 2 config
        // tutorials, one reusing a datapack id, log 4 loaded.
        HeyListen.LOGGER.info("[Hey, Listen!] loaded {} tutorial(s): {} from datapacks, {} from config/heylisten/tutorials{}",
                LOADED.size(), fromPacks, fromConfig.size(),
                problems == 0 ? "" : ", " + problems + " problem(s) - run /heylisten validate");
    }

    /** "datapack" or "config" for a registered tutorial id, "" when unknown. */
    public static String sourceOf(String id) {
        return SOURCES.getOrDefault(id, "");
    }

    /**
     * Re-read config/heylisten/tutorials without a datapack reload.
     * Returns how many config tutorials are registered now.
     */
    public static int reloadConfig() {
        // Iterates a copy, since removing from SOURCES while iterating it directly would throw
        // ConcurrentModificationException.
        for (Map.Entry<String, String> e : new LinkedHashMap<>(SOURCES).entrySet()) {
            if ("config".equals(e.getValue())) {
                LOADED.remove(e.getKey());
                SOURCES.remove(e.getKey());
            }
        }
        Map<String, Tutorial> fromConfig = ConfigTutorials.scan();
        for (Map.Entry<String, Tutorial> e : fromConfig.entrySet()) {
            LOADED.put(e.getKey(), e.getValue());
            SOURCES.put(e.getKey(), "config");
        }
        // Counts what scan returned, not how many ids were new.
        return fromConfig.size();
    }

    public static Tutorial get(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        Tutorial t = LOADED.get(id);
        if (t != null) {
            return t;
        }
        // accept a bare path when the namespace was omitted
        String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        // A miss falls back to the part after the colon, so "intro" or "other:intro" both find
        // "foo:intro", and the first match in map order wins.
        for (var e : LOADED.entrySet()) {
            if (e.getKey().endsWith(":" + path)) {
                return e.getValue();
            }
        }
        return null;
    }

    public static Collection<Tutorial> all() {
        // This is a live view of LOADED, so its contents change on the next reload.
        return LOADED.values();
    }

    public static Collection<String> ids() {
        return LOADED.keySet();
    }
}
