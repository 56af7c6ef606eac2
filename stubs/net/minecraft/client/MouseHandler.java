// Stand-in for the game's MouseHandler: the cursor in window pixels, and whether the game holds it.
package net.minecraft.client;

public class MouseHandler {
    private double xpos;
    private double ypos;
    private boolean grabbed = true;

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }
    public boolean isMouseGrabbed() { return grabbed; }
    public void grabMouse() { grabbed = true; }
    public void releaseMouse() { grabbed = false; }

    public void onMove(double x, double y) {
        xpos = x;
        ypos = y;
    }
}
