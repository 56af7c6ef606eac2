// Stand-in for the game's GuiGraphics: paints onto a BufferedImage the size of the gui-scaled
// window, so a frame can be saved as a PNG.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private static final java.awt.Font GLYPHS = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);

    private final BufferedImage image;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(BufferedImage image) {
        this.image = image;
    }

    public PoseStack pose() { return pose; }

    /** Fills the rectangle between the two corners, blending by the colour's alpha. */
    public void fill(int x0, int y0, int x1, int y1, int argb) {
        // Only the pose's x and y offset is applied here, unlike the game's GuiGraphics, which
        // transforms by the whole pose matrix, so any scale or rotation on the pose is ignored.
        int dx = (int) pose.offset()[0], dy = (int) pose.offset()[1];
        int left = Math.max(0, Math.min(x0, x1) + dx), right = Math.min(image.getWidth(), Math.max(x0, x1) + dx);
        int top = Math.max(0, Math.min(y0, y1) + dy), bottom = Math.min(image.getHeight(), Math.max(y0, y1) + dy);
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) blend(x, y, argb);
        }
    }

    private void blend(int x, int y, int argb) {
        int a = argb >>> 24;
        if (a == 0) return;
        int under = image.getRGB(x, y);
        int r = mix(argb >> 16, under >> 16, a), g = mix(argb >> 8, under >> 8, a), b = mix(argb, under, a);
        int outA = a + ((under >>> 24) * (255 - a)) / 255;
        image.setRGB(x, y, (outA << 24) | (r << 16) | (g << 8) | b);
    }

    private static int mix(int over, int under, int a) {
        return ((over & 0xFF) * a + (under & 0xFF) * (255 - a)) / 255;
    }

    public void renderOutline(int x, int y, int width, int height, int argb) {
        fill(x, y, x + width, y + 1, argb);
        fill(x, y + height - 1, x + width, y + height, argb);
        fill(x, y + 1, x + 1, y + height - 1, argb);
        fill(x + width - 1, y + 1, x + width, y + height - 1, argb);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    /** Returns the x after the text. A colour with no alpha draws opaque, as the game's does. */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        // Glyphs are painted with a monospaced AWT font of size 9, not with the game's own font
        // textures.
        Graphics2D g = image.createGraphics();
        g.setFont(GLYPHS);
        int px = x + (int) pose.offset()[0], py = y + (int) pose.offset()[1] + 7;
        if (shadow) {
            g.setColor(new Color((color & 0xFCFCFC) >> 2 | (color & 0xFF000000), true));
            drawGlyphs(g, text, px + 1, py + 1);
        }
        g.setColor(new Color(color, true));
        drawGlyphs(g, text, px, py);
        g.dispose();
        return x + font.width(text);
    }

    private static void drawGlyphs(Graphics2D g, String text, int x, int baseline) {
        for (int i = 0; i < text.length(); i++) {
            g.drawString(String.valueOf(text.charAt(i)), x + i * Font.ADVANCE, baseline);
        }
    }

    /**
     * Draws the region (u, v, width, height) of a registered texture whose whole is texWidth x
     * texHeight, at (x, y), scaling the texture's pixels to that size.
     */
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int texWidth, int texHeight) {
        DynamicTexture t = Minecraft.getInstance().getTextureManager().getTexture(texture);
        // An id that was never registered draws nothing here, whereas the game's TextureManager
        // tries to load it and otherwise falls back to its missing-texture pattern.
        if (t == null) return;
        NativeImage img = t.getPixels();
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int sx = (int) ((u + i) * img.getWidth() / texWidth), sy = (int) ((v + j) * img.getHeight() / texHeight);
                if (sx >= img.getWidth() || sy >= img.getHeight()) continue;
                int abgr = img.getPixelRGBA(sx, sy);
                int argb = (abgr & 0xFF00FF00) | ((abgr >> 16) & 0xFF) | ((abgr & 0xFF) << 16);
                fill(x + i, y + j, x + i + 1, y + j + 1, argb);
            }
        }
    }
}
