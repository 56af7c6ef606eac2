// Stand-in for the game's Util: nothing on this machine can open a folder, so openFile always throws.
package net.minecraft;

import java.io.File;

public final class Util {
    private Util() {}

    public enum OS {
        UNKNOWN;

        public void openFile(File file) {
            throw new UnsupportedOperationException("no file browser to open " + file);
        }
    }

    public static OS getPlatform() {
        return OS.UNKNOWN;
    }
}
