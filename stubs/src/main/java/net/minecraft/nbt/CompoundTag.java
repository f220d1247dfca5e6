// Stand-in for Minecraft 1.21.1 (not the real game): a named-tag map; values keep their type (byte, int, long, float, string, nested compound) and the
// typed getters read numbers across numeric types and give 0/""/an empty compound otherwise, as the game does.
package net.minecraft.nbt;

import java.util.*;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public boolean contains(String key) { return values.containsKey(key); }
    public boolean isEmpty() { return values.isEmpty(); }

    public void putBoolean(String key, boolean v) { values.put(key, (byte) (v ? 1 : 0)); }
    public void putInt(String key, int v) { values.put(key, v); }
    public void putLong(String key, long v) { values.put(key, v); }
    public void putFloat(String key, float v) { values.put(key, v); }
    public void putString(String key, String v) { values.put(key, Objects.requireNonNull(v)); }
    public Tag put(String key, Tag tag) { values.put(key, Objects.requireNonNull(tag)); return tag; }

    /** The nested tag under the key, or null when absent or a plain value. */

    private Number number(String key) { return values.get(key) instanceof Number n ? n : 0; }
    public boolean getBoolean(String key) { return number(key).byteValue() != 0; }
    public int getInt(String key) { return number(key).intValue(); }
    public long getLong(String key) { return number(key).longValue(); }
    public float getFloat(String key) { return number(key).floatValue(); }
    public String getString(String key) { return values.get(key) instanceof String s ? s : ""; }
    public CompoundTag getCompound(String key) { return values.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    @Override public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        values.forEach((k, v) -> c.values.put(k, v instanceof Tag t ? t.copy() : v));
        return c;
    }
    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }

    @Override public String toString() {
        StringJoiner j = new StringJoiner(",", "{", "}");
        values.forEach((k, v) -> j.add(k + ":" + (v instanceof String s ? '"' + s + '"'
                : v instanceof Byte b ? b + "b" : v instanceof Long l ? l + "L" : v instanceof Float f ? f + "f" : v)));
        return j.toString();
    }
}
