// Stand-in for the game's KeyMapping: a named binding, the key bound to it, whether it is held and
// how many presses wait to be handled.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private final int key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int key) {
        this.name = name;
        this.key = key;
    }

    public String getName() { return name; }
    public int getKeyCode() { return key; }
    public boolean matches(int keyCode, int scanCode) { return keyCode == key; }
    public boolean isDown() { return down; }
    public void setDown(boolean down) { this.down = down; }

    /** A press: held, and one more click queued. */
    public void click() {
        down = true;
        clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
