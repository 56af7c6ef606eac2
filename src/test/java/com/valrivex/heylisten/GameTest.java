/*
 * Base for the game tests: each test gets a fresh temporary directory, writes settings, tutorial
 * JSON and images into it, then drives an ExampleGame with text lines. Everything the game prints
 * goes to one in-memory buffer. start and run each return what was printed since the previous call
 * and then empty the buffer, so an assertion sees only the output of its own lines. After each
 * test, a game that is still set is sent quit.
 */
package com.valrivex.heylisten;

import com.valrivex.heylisten.example.ExampleGame;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Runs the example game over a temporary game directory and reads what it prints. */
abstract class GameTest {
    /**
     * JUnit supplies a new empty directory for each test, so files written by one test never reach
     * another.
     */
    @TempDir
    Path dir;
    ExampleGame game;
    /**
     * Shared by start, run and take. The PrintStream wrapping it is built with automatic flushing,
     * so take sees the output written so far.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** Starts the game, with this settings file when it is not null. */
    String start(String toml) {
        // Written before the game is constructed, so the file is already in place when the game
        // starts.
        if (toml != null) file("config/heylisten-common.toml", toml);
        try {
            game = new ExampleGame(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Wrapping checked exceptions as unchecked lets test methods call start without a
            // throws clause.
            throw new IllegalStateException(e);
        }
        return take();
    }

    /** Plays the lines and returns what they printed. */
    String run(String... lines) {
        try {
            for (String l : lines) game.line(l);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return take();
    }

    private String take() {
        String s = out.toString(StandardCharsets.UTF_8);
        // Resetting here means the next start or run returns only new output.
        out.reset();
        return s;
    }

    @AfterEach
    void quit() {
        // Tests that quit on their own set game to null so that quit is not sent twice.
        if (game != null) run("quit");
    }

    Path file(String relative, String content) {
        try {
            Path f = dir.resolve(relative);
            Files.createDirectories(f.getParent());
            return Files.writeString(f, content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A w x h image filled with one colour; alpha kept only when the format has it. */
    Path image(String relative, int w, int h, int argb) {
        // The text after the last dot picks both the ImageIO writer and the pixel type. A name
        // without a dot uses the whole name as the format.
        String format = relative.substring(relative.lastIndexOf('.') + 1);
        BufferedImage img = new BufferedImage(w, h, format.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, argb);
        try {
            // Writing an empty file first creates the parent directories; ImageIO then overwrites
            // it.
            Path f = file(relative, "");
            ImageIO.write(img, format, f.toFile());
            return f;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    String tutorial(String name, String json) {
        file("config/heylisten/tutorials/" + name + ".json", json);
        // The returned id is what the tests pass to /heylisten start; for example, the name talk
        // gives config:talk.
        return "config:" + name;
    }

    ServerPlayer player(String name) {
        return game.server().getPlayerList().getPlayerByName(name);
    }

    int pixel(int x, int y) {
        // Masking off the alpha byte lets a pixel be compared with a plain 0xRRGGBB value.
        return game.frame().getRGB(x, y) & 0xFFFFFF;
    }
}
