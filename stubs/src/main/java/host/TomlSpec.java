// Stand-in host internals (not the real loaders): the TOML config behind ForgeConfigSpec and ModConfigSpec (night-config).
package host;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.core.io.WritingMode;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TomlSpec {
    private static final Logger LOG = LoggerFactory.getLogger("Config");

    private final List<Entry> entries;
    private CommentedFileConfig file;

    protected TomlSpec(Builder builder) {
        entries = List.copyOf(builder.entries);
        entries.forEach(e -> e.spec = this);
    }

    /** Reads the file (created if missing), writing defaults for missing values and correcting invalid ones. */
    public void load(Path path) {
        try {
            Files.createDirectories(path.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CommentedFileConfig cfg = CommentedFileConfig.builder(path).preserveInsertionOrder().sync()
                .writingMode(WritingMode.REPLACE).build();
        boolean changed = !Files.exists(path);
        if (!changed) {
            try {
                cfg.load();
            } catch (ParsingException e) {
                LOG.warn("Config {} is not valid TOML ({}); keeping it as .bak and writing defaults", path, e.getMessage());
                try {
                    Files.move(path, path.resolveSibling(path.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException io) {
                    throw new UncheckedIOException(io);
                }
                cfg.clear();
                changed = true;
            }
        }
        for (Entry e : entries) {
            Object raw = cfg.get(e.path);
            e.value = e.fix.apply(raw);
            if (!e.value.equals(raw)) {
                if (raw != null) LOG.warn("Correcting config {} {}: {} -> {}", path, String.join(".", e.path), raw, e.value);
                changed = true;
            }
        }
        if (changed) cfg.clear(); // rewritten in the spec's order
        for (Entry e : entries) {
            cfg.set(e.path, e.value);
            if (e.comment != null) cfg.setComment(e.path, e.comment);
        }
        file = cfg;
        if (changed) cfg.save();
    }

    public static final class Builder {
        private final List<String> prefix = new ArrayList<>();
        private final List<Entry> entries = new ArrayList<>();
        private String[] comment;

        public void push(String path) { prefix.addAll(Arrays.asList(path.split("\\."))); }

        public void pop() { prefix.remove(prefix.size() - 1); }

        public void comment(String... lines) { comment = lines; }

        public Entry intRange(String path, int def, int min, int max) {
            return add(path, def, "Range: " + min + " ~ " + max, o -> o instanceof Integer || o instanceof Long
                    ? (Object) (int) Math.max(min, Math.min(max, ((Number) o).longValue())) : def);
        }

        public Entry doubleRange(String path, double def, double min, double max) {
            return add(path, def, "Range: " + min + " ~ " + max,
                    o -> o instanceof Number n ? (Object) Math.max(min, Math.min(max, n.doubleValue())) : def);
        }

        public Entry bool(String path, boolean def) {
            return add(path, def, null, o -> o instanceof Boolean ? o : def);
        }

        /** A list whose elements the validator accepts; invalid elements are dropped, a non-list gets the default. */
        public Entry list(String path, List<?> def, Predicate<Object> elementValidator) {
            return add(path, List.copyOf(def), null, o -> o instanceof List<?> l
                    ? l.stream().filter(elementValidator).collect(Collectors.toList()) : List.copyOf(def));
        }

        private Entry add(String path, Object def, String range, UnaryOperator<Object> fix) {
            List<String> full = new ArrayList<>(prefix);
            full.addAll(Arrays.asList(path.split("\\.")));
            List<String> lines = new ArrayList<>(comment == null ? List.of() : Arrays.asList(comment));
            if (range != null) lines.add(range);
            comment = null;
            Entry e = new Entry(List.copyOf(full), lines.isEmpty() ? null
                    : lines.stream().map(l -> " " + l).collect(Collectors.joining("\n")), fix);
            entries.add(e);
            return e;
        }
    }

    public static final class Entry {
        private final List<String> path;
        private final String comment;
        private final UnaryOperator<Object> fix;
        private TomlSpec spec;
        private Object value;

        private Entry(List<String> path, String comment, UnaryOperator<Object> fix) {
            this.path = path; this.comment = comment; this.fix = fix;
        }

        public Object get() {
            if (spec == null || spec.file == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            }
            return value;
        }

        /** Changes the value in memory; save() writes the file. */
        public void set(Object v) {
            get();
            value = v;
            spec.file.set(path, v);
        }

        public void save() {
            get();
            spec.file.save();
        }
    }
}
