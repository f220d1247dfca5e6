// Stand-in for Minecraft 1.21.1 (not the real game): the en_us language table: every assets/<ns>/lang/en_us.json on the classpath.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Reads only en_us files straight from the classpath into one table, built on first use and never
 * reloaded, where the game loads the selected language through its resource packs; patterns fill
 * %s, %n$s and %%, a later file overwrites an earlier file's key, and a missing key or an argument
 * index out of range gives back the key.
 */
final class Translations {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    private static Map<String, String> table;

    private Translations() {}

    static String format(String key, Object[] args) {
        String pattern = table().get(key);
        if (pattern == null) return key;
        Matcher m = ARG.matcher(pattern);
        StringBuilder sb = new StringBuilder();
        int next = 0, end = 0;
        while (m.find()) {
            sb.append(pattern, end, m.start());
            end = m.end();
            if (m.group(2).equals("%")) { sb.append('%'); continue; }
            int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (i < 0 || i >= args.length) return key;
            Object a = args[i];
            sb.append(a instanceof Component c ? c.getString() : String.valueOf(a));
        }
        return sb.append(pattern.substring(end)).toString();
    }

    private static synchronized Map<String, String> table() {
        if (table != null) return table;
        Map<String, String> t = new HashMap<>();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = Translations.class.getClassLoader();
        try {
            // Directories and jars with directory entries answer "assets"; jars without them are found by their manifest.
            Set<String> jars = new HashSet<>();
            for (String probe : new String[] {"assets", "META-INF/MANIFEST.MF"}) {
                for (URL root : Collections.list(cl.getResources(probe))) {
                    if (root.getProtocol().equals("jar")) {
                        JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                        if (!jars.add(jar.getName())) continue;
                        for (var e : Collections.list(jar.entries()))
                            if (e.getName().matches("assets/[^/]+/lang/en_us\\.json"))
                                try (InputStream in = jar.getInputStream(e)) { read(in, t); }
                    } else if (root.getProtocol().equals("file") && probe.equals("assets")) {
                        try (Stream<Path> ns = Files.list(Path.of(root.toURI()))) {
                            for (Path p : ns.map(d -> d.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList())
                                try (InputStream in = Files.newInputStream(p)) { read(in, t); }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("reading language files", e);
        }
        return table = t;
    }

    private static void read(InputStream in, Map<String, String> t) throws IOException {
        JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        o.entrySet().forEach(e -> t.put(e.getKey(), e.getValue().getAsString()));
    }
}
