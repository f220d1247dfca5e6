// Stand-in for Minecraft 1.21.1 (not the real game): platform helpers; this machine has no desktop, so "opening" a path or a link is reported on the console.
package net.minecraft;

import java.nio.file.Path;

public final class Util {
    private Util() {}

    public static OS getPlatform() { return OS.HOST; }

    public enum OS {
        HOST;

        public void openPath(Path path) { System.out.println("[host] open " + path.toAbsolutePath()); }
        public void openUri(String uri) { System.out.println("[browser] " + uri); }
    }
}
