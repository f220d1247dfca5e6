package com.cylalix;

import host.ForgeLoader;
import host.Launcher;
import host.NeoForgeLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts the mod through the launcher in this JVM (one boot per test class, each in its own JVM) and
 * feeds it console lines, returning what they printed.
 */
public final class TestHost {
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static Launcher launcher;
    private static Path gameDir;

    private TestHost() {}

    /** Boots once on "forge" or "neoforge" in a new game folder; files may be put there first. */
    public static synchronized Launcher boot(String loader, Path dir) throws IOException {
        if (launcher == null) {
            PrintStream console = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                    console.write(b);
                    synchronized (OUT) {
                        OUT.write(b);
                    }
                }
            }, true, StandardCharsets.UTF_8));
            gameDir = dir;
            Files.createDirectories(dir);
            launcher = new Launcher(loader.equals("forge") ? new ForgeLoader() : new NeoForgeLoader(), dir);
        }
        return launcher;
    }

    public static Path gameDir() {
        return gameDir;
    }

    /** Everything printed since the JVM's first boot. */
    public static String output() {
        synchronized (OUT) {
            return OUT.toString(StandardCharsets.UTF_8);
        }
    }

    /** Runs console lines and returns what they printed. */
    public static String run(String... lines) {
        int from = output().length();
        for (String line : lines) {
            launcher.command(line);
        }
        System.out.flush();
        return output().substring(from);
    }
}
