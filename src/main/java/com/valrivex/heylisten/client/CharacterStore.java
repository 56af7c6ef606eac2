/*
 * Scans a config folder for images and turns them into registered textures: each subfolder becomes
 * a character whose images are its expressions, and images lying directly under the root become
 * loose images. scan() releases the previous textures, clears the shared maps and problem list,
 * then walks the root, sending folders to loadCharacter and files to loadLoose. Both of those
 * decode through load(), which registers a DynamicTexture and returns an Asset. The lookups only
 * read the maps, so nothing is found until ensureScanned() or scan() has run, and problems
 * gathered during a scan stay readable until the next scan.
 */
package com.valrivex.heylisten.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.valrivex.heylisten.HeyListen;
import com.valrivex.heylisten.tutorial.TutorialSpec;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Characters without a resourcepack.
 *
 * You drop a folder in and portraits appear: make a folder, drop a png,
 * refer to it by the folder name.
 *
 * layout:
 *
 *   config/heylisten/
 *     characters/                      <- one folder per character
 *       herald/                        <- folder name is the character id
 *         neutral.png
 *         happy.png
 *         character.json               <- optional metadata
 *       foreman/
 *         neutral.png
 *         happy.png
 *         worried.png
 *
 * Textures register into the TextureManager at scan time and come back as
 * ResourceLocations, so the renderer does not care that they were not shipped
 * in a resourcepack.
 */
public final class CharacterStore {

    /**
     * extensionOf checks these in this order as suffixes of the lowercased file name, so
     * "Happy.PNG" matches ".png"; any other extension is skipped.
     */
    private static final String[] EXTENSIONS = {".png", ".jpg", ".jpeg", ".bmp", ".tga"};

    /** character id -> state */
    private static final Map<String, Character> CHARACTERS = new LinkedHashMap<>();

    /** loose images, addressed by bare name */
    private static final Map<String, Asset> LOOSE = new LinkedHashMap<>();

    /** human readable notes from the last scan, surfaced by /heylisten characters */
    private static final List<String> PROBLEMS = new ArrayList<>();

    /**
     * Set at the very start of scan(), so a scan that fails or returns early still counts;
     * ensureScanned() will not retry it, only an explicit scan() will.
     */
    private static boolean scanned;

    private CharacterStore() {}

    /**
     * width and height are the decoded pixel size. hasAlpha is false for jpg, jpeg and bmp files
     * and for ImageIO-decoded images without an alpha colour model, and true otherwise.
     */
    public record Asset(ResourceLocation location, int width, int height, boolean hasAlpha) {}

    /**
     * Mutable holder filled by loadCharacter and readMeta; it only enters CHARACTERS once it has a
     * "neutral" expression.
     */
    public static final class Character {
        public final String id;
        /** expression name (no extension) -> asset */
        public final Map<String, Asset> expressions = new LinkedHashMap<>();
        public String displayName = "";
        /**
         * Same value as the "#E0BE72" fallback that readMeta passes to colorOf, so a missing
         * character.json and a json without a colour key give the same colour.
         */
        public int nameColour = 0xE0BE72;
        public String blip = "";
        public float blipPitch = 1.0F;
        public double scale = 1.0;
        public int pivotY = 0;

        Character(String id) {
            this.id = id;
        }
    }

    // --- discovery ----------------------------------------------------------

    public static Path root() {
        // Resolved again on each call from the loader's config directory, giving
        // <config>/heylisten/characters.
        return FMLPaths.CONFIGDIR.get().resolve("heylisten").resolve("characters");
    }

    public static void ensureScanned() {
        if (!scanned) {
            scan();
        }
    }

    public static void scan() {
        // Flagged before any work so the early returns below still mark the store as scanned.
        scanned = true;
        // The last scan's textures are released before the maps forget them; those still on disk
        // register again below.
        List<Asset> old = new ArrayList<>(LOOSE.values());
        CHARACTERS.values().forEach(c -> old.addAll(c.expressions.values()));
        old.forEach(a -> Minecraft.getInstance().getTextureManager().release(a.location()));
        CHARACTERS.clear();
        LOOSE.clear();
        // Problems are per scan; the list only describes what this scan found.
        PROBLEMS.clear();

        Path root = root();
        try {
            // A missing root is created with a README and the scan ends with no characters; the
            // next scan reads the new, empty folder.
            if (!Files.isDirectory(root)) {
                Files.createDirectories(root);
                writeReadme(root);
                return;
            }
        } catch (IOException e) {
            PROBLEMS.add("could not create " + root + ": " + e.getMessage());
            return;
        }

        // Files.list only yields direct children, and the try closes the stream.
        try (Stream<Path> dirs = Files.list(root)) {
            // Folders are characters; image files lying directly under the root are loose images.
            dirs.forEach(p -> {
                // Non-image files here, including the README, yield no extension in loadLoose and
                // are dropped without a problem entry.
                if (Files.isDirectory(p)) loadCharacter(p);
                else loadLoose(p);
            });
        } catch (IOException e) {
            PROBLEMS.add("could not read " + root + ": " + e.getMessage());
        }

        // Example: 2 characters and 3 problems log "2 character(s) discovered, 3 problem(s)"; with
        // no problems the suffix is empty.
        HeyListen.LOGGER.info("[Hey, Listen!] {} character(s) discovered{}",
                CHARACTERS.size(), PROBLEMS.isEmpty() ? "" : ", " + PROBLEMS.size() + " problem(s)");
    }

    private static void loadCharacter(Path dir) {
        // Ids are lowercased, so folders "Herald" and "herald" share the id "herald", and
        // whichever loads later replaces the other in CHARACTERS.
        String id = dir.getFileName().toString().toLowerCase(Locale.ROOT);
        Character c = new Character(id);

        try (Stream<Path> files = Files.list(dir)) {
            // Only regular files count, so nested folders inside a character folder are ignored.
            // File order decides the duplicate handling below: a png found after another format
            // replaces it, while another format found after a png is skipped.
            for (Path f : files.filter(Files::isRegularFile).toList()) {
                String name = f.getFileName().toString();
                String lower = name.toLowerCase(Locale.ROOT);

                if (lower.equals("character.json")) {
                    readMeta(c, f);
                    continue;
                }

                String ext = extensionOf(lower);
                if (ext == null) {
                    continue;
                }

                // Example: "Happy.PNG" lowers to "happy.png", the extension is ".png", and the
                // expression is "happy".
                String expr = lower.substring(0, lower.length() - ext.length());
                Asset existing = c.expressions.get(expr);
                if (existing != null) {
                    // never skip a file silently
                    if (ext.equals(".png")) {
                        PROBLEMS.add(id + "/" + expr + ": both a png and another format exist, using the png");
                    } else {
                        PROBLEMS.add(id + "/" + expr + ": '" + name + "' ignored, a png already claims it");
                        continue;
                    }
                }

                // Example texture path: "heylisten_char/herald/happy".
                Asset a = load(f, "heylisten_char/" + id + "/" + expr);
                if (a == null) {
                    // load() has already recorded why the file failed.
                    continue;
                }
                c.expressions.put(expr, a);

                // Names ending in "_plate" are exempt from the alpha warning; every other opaque
                // image gets one.
                if (!a.hasAlpha() && !expr.endsWith("_plate")) {
                    // a portrait, not a plate. it draws with an opaque box behind it.
                    PROBLEMS.add(id + "/" + name
                            + ": no alpha channel, so this portrait draws with an opaque box behind it. Save it as PNG.");
                }
            }
        } catch (IOException e) {
            // A listing failure drops the whole character, including expressions already loaded.
            PROBLEMS.add(id + ": " + e.getMessage());
            return;
        }

        // Checked only after every file has been seen, so the order in which neutral appears does
        // not matter.
        if (!c.expressions.containsKey("neutral")) {
            // "neutral" is the fallback for every missing expression
            PROBLEMS.add(id + ": no neutral image, so this character is not loaded");
            return;
        }

        CHARACTERS.put(id, c);
    }

    /** A loose image, keyed by its lowercased name without the extension, as expressions are. */
    private static void loadLoose(Path f) {
        // Example: "Sky.JPG" becomes the key "sky" and the texture path "heylisten_loose/sky". A
        // later file with the same base name but another extension replaces it without a problem
        // entry.
        String lower = f.getFileName().toString().toLowerCase(Locale.ROOT);
        String ext = extensionOf(lower);
        if (ext == null) {
            return;
        }
        String name = lower.substring(0, lower.length() - ext.length());
        Asset a = load(f, "heylisten_loose/" + name);
        if (a != null) {
            LOOSE.put(name, a);
        }
    }

    private static void readMeta(Character c, Path file) {
        try {
            // Each key falls back to its default when absent. Any exception is recorded, and
            // fields assigned before the failing call keep their new values while later ones keep
            // their defaults.
            JsonObject o = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            c.displayName = TutorialSpec.str(o, "display_name", "");
            c.nameColour = TutorialSpec.colorOf(
                    TutorialSpec.str(o, "name_colour", TutorialSpec.str(o, "name_color", "#E0BE72")));
            c.blip = TutorialSpec.str(o, "blip", "");
            c.blipPitch = (float) TutorialSpec.dbl(o, "blip_pitch", 1.0);
            c.scale = TutorialSpec.dbl(o, "scale", 1.0);
            c.pivotY = TutorialSpec.intOf(o, "pivot_y", 0);
        } catch (Exception e) {
            PROBLEMS.add(c.id + "/character.json is not valid json: " + e.getMessage());
        }
    }

    /**
     * Returns the exact suffix matched so callers can strip it; null means the file is not an
     * image this store reads.
     */
    private static String extensionOf(String lower) {
        for (String e : EXTENSIONS) {
            if (lower.endsWith(e)) {
                return e;
            }
        }
        return null;
    }

    // --- decoding -----------------------------------------------------------

    /**
     * Tries NativeImage first and falls back to ImageIO for whatever it
     * cannot decode.
     *
     * Returns null on failure and records why, so a bad file costs a warning
     * instead of a crash.
     */
    private static Asset load(Path file, String texturePath) {
        byte[] bytes;
        try {
            // The bytes are read once so both decoders below get identical input.
            bytes = Files.readAllBytes(file);
        } catch (IOException e) {
            PROBLEMS.add(file.getFileName() + ": unreadable (" + e.getMessage() + ")");
            return null;
        }

        NativeImage img;
        // NativeImage decodes are assumed to have alpha; only the ImageIO fallback inspects the
        // colour model.
        boolean alpha = true;
        try (InputStream in = new ByteArrayInputStream(bytes)) {
            img = NativeImage.read(in);
        } catch (Exception stbFailed) {
            try {
                BufferedImage bi = ImageIO.read(new ByteArrayInputStream(bytes));
                if (bi == null) {
                    // ImageIO returns null when no reader fits, and this turns that into an
                    // exception so both failures end in the same problem entry.
                    throw new IOException("no decoder");
                }
                alpha = bi.getColorModel().hasAlpha();
                img = fromBuffered(bi);
            } catch (Exception ioFailed) {
                PROBLEMS.add(file.getFileName() + ": could not decode (" + ioFailed.getMessage() + ")");
                return null;
            }
        }
        if (img == null) {
            return null;
        }

        String lower = file.getFileName().toString().toLowerCase(Locale.ROOT);
        // The extension overrides whatever the decoder reported, which is what triggers the
        // opaque-portrait warning in loadCharacter.
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".bmp")) {
            alpha = false;
        }

        // Example: 5000x1000 is refused and its image closed, 3000x1000 loads with a warning, and
        // 2048x2048 loads silently.
        if (img.getWidth() > 4096 || img.getHeight() > 4096) {
            // refuse oversized textures rather than upload them
            PROBLEMS.add(file.getFileName() + ": " + img.getWidth() + "x" + img.getHeight()
                    + " is too large, cap is 4096");
            img.close();
            return null;
        }
        if (img.getWidth() > 2048 || img.getHeight() > 2048) {
            PROBLEMS.add(file.getFileName() + ": " + img.getWidth() + "x" + img.getHeight() + " is very large; consider resizing");
        }

        ResourceLocation rl = ResourceLocation.fromNamespaceAndPath("heylisten",
                texturePath.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_/.-]", "_"));
        // This location is what the next scan() releases from the TextureManager.
        Minecraft.getInstance().getTextureManager().register(rl, new DynamicTexture(img));
        return new Asset(rl, img.getWidth(), img.getHeight(), alpha);
    }

    /**
     * BufferedImage gives ARGB; NativeImage.setPixelRGBA takes ABGR
     * (0xAABBGGRR), so red and blue swap places.
     */
    private static NativeImage fromBuffered(BufferedImage bi) {
        int w = bi.getWidth();
        int h = bi.getHeight();
        // Example: ARGB 0x80FF0000 (half-transparent red) splits into a=0x80, r=0xFF, g=0, b=0 and
        // is written as 0x800000FF.
        NativeImage out = new NativeImage(NativeImage.Format.RGBA, w, h, false);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = bi.getRGB(x, y);
                int a = (argb >>> 24) & 0xFF;
                int r = (argb >> 16) & 0xFF;
                int g = (argb >> 8) & 0xFF;
                int b = argb & 0xFF;
                out.setPixelRGBA(x, y, (a << 24) | (b << 16) | (g << 8) | r);
            }
        }
        return out;
    }

    // --- lookup -------------------------------------------------------------

    /** falls back to neutral so a missing expression still shows a portrait */
    public static Asset portrait(String character, String expression) {
        // A null name becomes "", which matches no id because ids come from folder names, so the
        // result is null.
        Character c = CHARACTERS.get(character == null ? "" : character.toLowerCase(Locale.ROOT));
        if (c == null) {
            return null;
        }
        // Example: portrait("Herald", "Sad") with no "sad" image returns herald's neutral asset; a
        // null or empty expression asks for neutral directly.
        String expr = expression == null || expression.isEmpty() ? "neutral" : expression.toLowerCase(Locale.ROOT);
        Asset a = c.expressions.get(expr);
        return a != null ? a : c.expressions.get("neutral");
    }

    /**
     * Unlike portrait(), there is no fallback: "happy" looks up only "happy_talk", and null means
     * the expression has no talk frame.
     */
    public static Asset talkFrame(String character, String expression) {
        Character c = CHARACTERS.get(character == null ? "" : character.toLowerCase(Locale.ROOT));
        if (c == null) {
            return null;
        }
        String expr = expression == null || expression.isEmpty() ? "neutral" : expression.toLowerCase(Locale.ROOT);
        return c.expressions.get(expr + "_talk");
    }

    public static Character character(String id) {
        return CHARACTERS.get(id == null ? "" : id.toLowerCase(Locale.ROOT));
    }

    /**
     * Resolve a caption reference.
     *
     * Accepted forms, in order:
     *  - full "modid:path" resourcelocation
     *  - "character/expression" for a folder character
     *  - bare name for a loose image
     */
    public static ResourceLocation texture(String ref) {
        // Examples: "minecraft:textures/a.png" is parsed as is, "herald/happy" goes through
        // portrait(), and "sky" is looked up among the loose images.
        if (ref == null || ref.isEmpty()) {
            return null;
        }
        // Any colon commits to parsing; an invalid location returns null without trying the other
        // forms.
        if (ref.indexOf(':') >= 0) {
            try {
                return ResourceLocation.parse(ref);
            } catch (RuntimeException e) {
                return null;
            }
        }
        int slash = ref.indexOf('/');
        // A leading slash (slash == 0) skips the character lookup. An unknown character falls
        // through to the loose lookup of the whole string.
        if (slash > 0) {
            Asset a = portrait(ref.substring(0, slash), ref.substring(slash + 1));
            if (a != null) {
                return a.location();
            }
        }
        Asset loose = LOOSE.get(ref.toLowerCase(Locale.ROOT));
        return loose == null ? null : loose.location();
    }

    public static Map<String, Character> all() {
        // The live map is returned, so the next scan() empties and refills what callers hold.
        return CHARACTERS;
    }

    public static List<String> problems() {
        return PROBLEMS;
    }

    // --- scaffolding --------------------------------------------------------

    private static void writeReadme(Path root) {
        try {
            // Only written when the root was just created; a write failure is ignored and the scan
            // still ends normally.
            Files.writeString(root.resolve("README.txt"),
                    """
                    Hey, Listen! - characters

                    A character is a folder in here. An expression is an image inside it.

                      characters/
                        herald/
                          neutral.png      <- required
                          happy.png
                          worried.png
                          happy_talk.png   <- optional: the mouth-open frame
                          character.json   <- optional

                    A step refers to one as "herald/worried". If that expression is missing the mod
                    falls back to neutral, then to no portrait at all. A missing image never stops a
                    tutorial.

                    If <expression>_talk.png exists it alternates with the base image while the text
                    types out, then rests on the closed mouth. Two files per expression and the
                    character is alive.

                    Formats: png, jpg, jpeg, bmp, tga.
                    Portraits want PNG. JPEG has no alpha channel, so a JPEG portrait draws with an
                    opaque rectangle behind it. JPEG is fine for full-screen plates and screenshots.

                    character.json is optional and only carries what a filename cannot:

                      {
                        "display_name": "The Herald",
                        "name_colour": "#B9924A",
                        "blip": "minecraft:block.note_block.bell",
                        "blip_pitch": 1.4,
                        "scale": 1.0,
                        "pivot_y": 0
                      }

                    Run /heylisten characters in game to see what was found and what was wrong with it.
                    """);
        } catch (IOException ignored) {
        }
    }
}
