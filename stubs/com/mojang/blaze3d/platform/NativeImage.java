// Stand-in for the game's NativeImage: an RGBA pixel buffer. read() decodes PNG only, as the mod expects.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    public enum Format { RGBA }

    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private final int width;
    private final int height;
    /** ABGR per pixel, as setPixelRGBA takes it. */
    private int[] pixels;

    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        byte[] bytes = in.readAllBytes();
        if (bytes.length < 8 || !Arrays.equals(Arrays.copyOf(bytes, 8), PNG)) throw new IOException("Bad PNG signature");
        BufferedImage bi = ImageIO.read(new java.io.ByteArrayInputStream(bytes));
        if (bi == null) throw new IOException("Could not decode PNG");
        NativeImage img = new NativeImage(Format.RGBA, bi.getWidth(), bi.getHeight(), false);
        for (int y = 0; y < img.height; y++) {
            for (int x = 0; x < img.width; x++) {
                int argb = bi.getRGB(x, y);
                img.setPixelRGBA(x, y, (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16));
            }
        }
        return img;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public void setPixelRGBA(int x, int y, int abgr) {
        pixels[y * width + x] = abgr;
    }

    public int getPixelRGBA(int x, int y) {
        return pixels[y * width + x];
    }

    @Override
    public void close() {
        // The image holds no native memory, so closing only empties the array. A later pixel read
        // then fails with an index error, not with the game's error for an image that is not
        // allocated.
        pixels = new int[0];
    }
}
