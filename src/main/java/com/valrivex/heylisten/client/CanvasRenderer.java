package com.valrivex.heylisten.client;

import com.valrivex.heylisten.tutorial.TutorialSpec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Paints the 2D canvas over the game view.
 *
 * The backdrop is not a fill over the area, it is a fill over everything except a union of
 * cutout rectangles. That is done in two passes.
 *
 * First the cutout rectangles are collected. Then, for each horizontal band between the
 * rectangle edges, the band is filled only where no rectangle crosses it. Bands are delimited
 * by the rectangle edges, so none of them needs splitting. No rounding of corner geometry and
 * no stencil.
 *
 * A cutout also gets a ring so the eye lands on it.
 */
public final class CanvasRenderer {

    private CanvasRenderer() {}

    /** Rectangles cut from the dimming on the last render, in screen space. */
    private static final List<ParentResolver.Rect> LAST_HOLES = new ArrayList<>();

    public static List<ParentResolver.Rect> lastHoles() {
        return LAST_HOLES;
    }

    /** Paint the whole canvas, dimming included. */
    public static void render(GuiGraphics g, List<TutorialSpec.Element> canvas) {
        render(g, canvas, true);
    }

    /**
     * Paint the canvas. With {@code withDim} off the dim layer and the cutout rings are skipped
     * and every other element still draws.
     */
    public static void render(GuiGraphics g, List<TutorialSpec.Element> canvas, boolean withDim) {
        // Cleared before the empty check, so an empty or null canvas leaves no holes behind from
        // the previous frame.
        LAST_HOLES.clear();
        if (canvas == null || canvas.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();

        // Pass 1: cutout rectangles, kept separate so their rings can be drawn after dimming.
        List<ParentResolver.Rect> holes = new ArrayList<>();
        // Kept parallel to holes: index i of both lists is the same cutout, and the ring loop
        // below depends on that.
        List<TutorialSpec.Element> cutouts = new ArrayList<>();
        for (TutorialSpec.Element e : canvas) {
            if (e.type() != TutorialSpec.ElementType.CUTOUT) continue;
            ParentResolver.Rect r = rectFor(e);
            if (r != null) { holes.add(r); cutouts.add(e); }
        }

        LAST_HOLES.addAll(holes);
        // Drawn in canvas order, so a DIM element paints over any element listed before it.
        for (TutorialSpec.Element e : canvas) {
            switch (e.type()) {
                case DIM -> { if (withDim) dim(g, sw, sh, e, holes, cutouts); }
                case CUTOUT -> { /* drawn below, above the dimming */ }
                default -> element(g, e);
            }
        }

        // Rings come last so they sit on top of the dimming and every other element.
        if (withDim) {
            for (int i = 0; i < cutouts.size(); i++) ring(g, holes.get(i), cutouts.get(i));
        }
    }

    // ------------------------------------------------------------------
    // Dimming with holes.
    // ------------------------------------------------------------------

    private static void dim(GuiGraphics g, int sw, int sh, TutorialSpec.Element e,
                            List<ParentResolver.Rect> holes, List<TutorialSpec.Element> cutouts) {
        // Alpha is clamped to 0..255 before the shift (300 becomes 255). The colour's own top byte
        // is masked off.
        int argb = (clampAlpha(e.alpha()) << 24) | (e.color() & 0x00FFFFFF);

        if (holes.isEmpty()) {
            g.fill(0, 0, sw, sh, argb);
            return;
        }

        // Horizontal strips bounded by 0, sh and every rect edge: a rect's vertical extent is
        // then either entirely inside or entirely outside each strip, so it can knock out whole
        // spans and never needs cutting in the middle.
        List<Integer> ys = new ArrayList<>();
        ys.add(0);
        ys.add(sh);
        for (ParentResolver.Rect h : holes) {
            // Floor the top and ceil the bottom so the band fully contains a fractional hole. For
            // example, 10.4..20.6 becomes rows 10..21.
            ys.add((int) Math.floor(h.y()));
            ys.add((int) Math.ceil(h.bottom()));
        }
        // Duplicate edges produce zero-height bands, and edges off screen are clamped below. Both
        // are skipped by the y1 <= y0 check.
        ys.sort(Integer::compareTo);

        for (int i = 0; i < ys.size() - 1; i++) {
            int y0 = Math.max(0, ys.get(i));
            int y1 = Math.min(sh, ys.get(i + 1));
            if (y1 <= y0) continue;

            List<int[]> spans = new ArrayList<>();
            for (ParentResolver.Rect h : holes) {
                // Because band limits come from hole edges, any hole that overlaps a band covers
                // its full height.
                if (h.y() < y1 && h.bottom() > y0) {
                    spans.add(new int[]{ (int) Math.floor(h.x()), (int) Math.ceil(h.right()) });
                }
            }
            if (spans.isEmpty()) {
                g.fill(0, y0, sw, y1, argb);
                continue;
            }
            // Sorted by left edge, with x as the rightmost column already cut, so overlapping
            // holes are not refilled. For spans [10,30] and [20,25], this fills 0..10, then x
            // stays 30.
            spans.sort((a, b) -> Integer.compare(a[0], b[0]));
            int x = 0;
            for (int[] s : spans) {
                if (s[0] > x) g.fill(x, y0, Math.min(s[0], sw), y1, argb);
                x = Math.max(x, s[1]);
            }
            if (x < sw) g.fill(x, y0, sw, y1, argb);
        }

        // A fade on the inner edge of each cutout, as wide as that cutout's feather.
        for (int k = 0; k < holes.size(); k++) {
            ParentResolver.Rect h = holes.get(k);
            int feather = cutouts.get(k).feather();
            for (int i = 0; i < feather; i++) {
                // Fades toward the centre: with alpha 200 and feather 3, rings 0, 1 and 2 px inside
                // the edge get 150, 100 and 50.
                int a = (int) (clampAlpha(e.alpha()) * (1.0 - (i + 1) / (double) (feather + 1)));
                if (a <= 4) continue;
                ParentResolver.Rect ring = h.grow(-i);
                outlineRect(g, ring, (a << 24) | (e.color() & 0x00FFFFFF));
            }
        }
    }

    /** A steady ring with a soft outer glow. */
    private static void ring(GuiGraphics g, ParentResolver.Rect r, TutorialSpec.Element e) {
        int rgb = e.color() & 0x00FFFFFF;
        for (int i = 1; i <= 3; i++) {
            // Glow alphas are 70, 35 and 23 for rings 1, 2 and 3 px out, with a fully opaque ring
            // on the edge itself.
            int a = 70 / i;
            outlineRect(g, r.grow(i), (a << 24) | rgb);
        }
        outlineRect(g, r, 0xFF000000 | rgb);
    }

    private static void outlineRect(GuiGraphics g, ParentResolver.Rect r, int argb) {
        // Coordinates are rounded, and a rectangle that rounds to nothing draws nothing. Each side
        // is 1 px wide inside the bounds.
        int x0 = (int) Math.round(r.x()), y0 = (int) Math.round(r.y());
        int x1 = (int) Math.round(r.right()), y1 = (int) Math.round(r.bottom());
        if (x1 <= x0 || y1 <= y0) return;
        g.fill(x0, y0, x1, y0 + 1, argb);
        g.fill(x0, y1 - 1, x1, y1, argb);
        g.fill(x0, y0, x0 + 1, y1, argb);
        g.fill(x1 - 1, y0, x1, y1, argb);
    }

    /** Where an element's rectangle sits on screen, in continuous coordinates. */
    public static ParentResolver.Rect rectFor(TutorialSpec.Element e) {
        ParentResolver.Rect base = ParentResolver.resolve(e.parent());
        if (base == null) return null;
        double[] p = e.pts();
        // With a parent at (10,20) sized 100x50 and pts 0.2,0.4,0.6,1.0, the result is x=30, y=40,
        // w=40, h=30. Fewer than four values keeps the parent rectangle as is.
        if (p.length >= 4) {
            // Two corners given as fractions of the parent rectangle.
            double x = base.x() + p[0] * base.w();
            double y = base.y() + p[1] * base.h();
            double w = (p[2] - p[0]) * base.w();
            double h = (p[3] - p[1]) * base.h();
            base = new ParentResolver.Rect(x, y, w, h);
        }
        return e.pad() == 0 ? base : base.grow(e.pad());
    }

    // ------------------------------------------------------------------
    // Everything else.
    // ------------------------------------------------------------------

    private static void element(GuiGraphics g, TutorialSpec.Element e) {
        ParentResolver.Rect parent = ParentResolver.resolve(e.parent());
        if (parent == null) return;
        int argb = 0xFF000000 | (e.color() & 0x00FFFFFF);
        // Size zero or below still strokes 1 px.
        int th = Math.max(1, e.size());
        double[] p = e.pts();

        switch (e.type()) {
            case BOX -> {
                ParentResolver.Rect r = rectFor(e);
                if (r != null) thickOutline(g, r, argb, th);
            }
            case LINE -> {
                if (p.length < 4) return;
                double[] a = map(parent, p[0], p[1]);
                double[] b = map(parent, p[2], p[3]);
                seg(g, a[0], a[1], b[0], b[1], argb, th);
            }
            case ARROW -> {
                if (p.length < 4) return;
                double[] a = map(parent, p[0], p[1]);
                // Uses the first and last points only; any points between them are ignored.
                double[] b = map(parent, p[p.length - 2], p[p.length - 1]);
                arrow(g, a[0], a[1], b[0], b[1], argb, th);
            }
            case PEN -> {
                // Joins consecutive points. Fewer than two points draws nothing, and an odd
                // trailing value is ignored.
                for (int i = 0; i + 3 < p.length; i += 2) {
                    double[] a = map(parent, p[i], p[i + 1]);
                    double[] b = map(parent, p[i + 2], p[i + 3]);
                    seg(g, a[0], a[1], b[0], b[1], argb, th);
                }
            }
            case CIRCLE -> {
                if (p.length < 4) return;
                double[] a = map(parent, p[0], p[1]);
                double[] b = map(parent, p[2], p[3]);
                // The second point lies on the rim; its distance from the first point is the
                // radius.
                circle(g, a[0], a[1], Math.hypot(b[0] - a[0], b[1] - a[1]), argb, th);
            }
            case TEXT -> {
                if (e.label().isEmpty()) return;
                // With fewer than two values, the text sits at the parent's top-left. Positions
                // are truncated to whole pixels.
                double[] a = p.length >= 2 ? map(parent, p[0], p[1])
                        : new double[]{ parent.x(), parent.y() };
                Minecraft mc = Minecraft.getInstance();
                g.drawString(mc.font, e.label(), (int) a[0], (int) a[1], argb, true);
            }
            case IMAGE -> image(g, e);
            default -> {
                // DIM and CUTOUT are handled by render(); reaching here is a no-op.
            }
        }
    }

    private static void image(GuiGraphics g, TutorialSpec.Element e) {
        if (e.image().isEmpty()) return;
        ParentResolver.Rect r = rectFor(e);
        if (r == null) return;
        ResourceLocation rl = CharacterStore.texture(e.image());
        if (rl == null) return;
        int w = (int) Math.round(r.w()), h = (int) Math.round(r.h());
        if (w <= 0 || h <= 0) return;
        // The texture size is passed as w,h, so the whole image is stretched to the rectangle.
        g.blit(rl, (int) Math.round(r.x()), (int) Math.round(r.y()),
                0.0F, 0.0F, w, h, w, h);
    }

    private static double[] map(ParentResolver.Rect parent, double fx, double fy) {
        return new double[]{ parent.x() + fx * parent.w(), parent.y() + fy * parent.h() };
    }

    /** Stroke the outline of a rect as a band of one-pixel rings, growing outward from the edge. */
    private static void thickOutline(GuiGraphics g, ParentResolver.Rect r, int argb, int th) {
        for (int i = 0; i < th; i++) outlineRect(g, r.grow(i), argb);
    }

    private static void arrow(GuiGraphics g, double x0, double y0, double x1, double y1, int c, int th) {
        seg(g, x0, y0, x1, y1, c, th);
        double ang = Math.atan2(y1 - y0, x1 - x0);
        // Each head stroke is 6 + 2*th long and angled 0.4 rad, about 23 degrees, off the shaft.
        double head = 6 + th * 2;
        seg(g, x1, y1, x1 - head * Math.cos(ang - 0.4), y1 - head * Math.sin(ang - 0.4), c, th);
        seg(g, x1, y1, x1 - head * Math.cos(ang + 0.4), y1 - head * Math.sin(ang + 0.4), c, th);
    }

    /** A circle approximated by short chords. */
    public static void circle(GuiGraphics g, double cx, double cy, double r, int c, int th) {
        int n = 32;
        double px = cx + r, py = cy;
        for (int i = 1; i <= n; i++) {
            double a = i * 2 * Math.PI / n;
            double x = cx + r * Math.cos(a), y = cy + r * Math.sin(a);
            seg(g, px, py, x, y, c, th);
            px = x; py = y;
        }
    }

    /** A straight stroke as a run of small squares. */
    public static void seg(GuiGraphics g, double x0, double y0, double x1, double y1, int c, int th) {
        // One stamp per pixel of length, at least one step. A zero-length segment still stamps a
        // square.
        int steps = (int) Math.max(1, Math.hypot(x1 - x0, y1 - y0));
        // Split so each square is exactly th wide. For th=3, that is h0=1, h1=2, covering x-1 up
        // to x+2.
        int h0 = th / 2;
        int h1 = th - h0;
        for (int i = 0; i <= steps; i++) {
            int x = (int) Math.round(x0 + (x1 - x0) * i / steps);
            int y = (int) Math.round(y0 + (y1 - y0) * i / steps);
            g.fill(x - h0, y - h0, x + h1, y + h1, c);
        }
    }

    private static int clampAlpha(int a) {
        return Math.max(0, Math.min(255, a));
    }
}
