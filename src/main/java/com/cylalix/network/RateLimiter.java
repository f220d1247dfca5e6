package com.cylalix.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Límite de frecuencia por jugador y clave (tipo de paquete, acción...). */
public final class RateLimiter {
    /** Last allowed time (ms, monotonic) per player and key. */
    private static final Map<UUID, Map<String, Long>> LAST = new ConcurrentHashMap<>();

    private RateLimiter() {}

    /** true (y anota la hora) si pasó al menos {@code minIntervalMs} desde la última vez permitida. */
    public static boolean allow(UUID player, String key, long minIntervalMs) {
        long now = System.nanoTime() / 1_000_000L;
        Map<String, Long> buckets = LAST.computeIfAbsent(player, p -> new ConcurrentHashMap<>());
        Long last = buckets.get(key);
        if (last != null && now - last < minIntervalMs) return false;
        buckets.put(key, now);
        return true;
    }

    public static void onLogout(UUID player) {
        LAST.remove(player);
    }
}
