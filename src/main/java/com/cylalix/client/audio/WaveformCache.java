package com.cylalix.client.audio;

import com.cylalix.CylaLix;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Calcula, en un worker en segundo plano, una "forma de onda" compacta de cualquier
 * pista (600 bins con pico, energía y componente grave normalizados) sin bloquear
 * el hilo que la pide. Mantiene una caché con tope para no ocupar memoria sin límite.
 */
public final class WaveformCache {

    /** Número de columnas de la forma de onda. */
    public static final int BINS = 600;

    /**
     * Frames decoded per read; each block is reduced to one peak and two energy sums before it is
     * grouped into bins.
     */
    private static final int BLOCK = 1024;
    private static final int MAX_ENTRIES = 24;

    public record Waveform(float[] peak, float[] rms, float[] low, long lengthMs) {}

    /** Caché LRU acotada (orden de acceso; se expulsa la entrada usada hace más tiempo). */
    private static final Map<String, Object> CACHE = new LinkedHashMap<>(32, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Object> e) {
            return size() > MAX_ENTRIES;
        }
    };
    private static final Object PENDING = new Object();
    private static final Object FAILED = new Object();

    /**
     * With one thread, analyses run one at a time in the order they were queued. As a daemon
     * thread it does not keep the JVM alive.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CylaLix-Waveform");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    private WaveformCache() {}

    /** Forma de onda ya calculada; si no existe, la encola y devuelve vacío hasta entonces. */
    public static synchronized Optional<Waveform> get(String key, Path file) {
        Object v = CACHE.get(key);
        if (v instanceof Waveform w) {
            return Optional.of(w);
        }
        // Only an absent key starts work. PENDING and FAILED both return empty, so a failed file
        // is not retried until its entry is evicted. A null file queues nothing and marks nothing.
        if (v == null && file != null) {
            CACHE.put(key, PENDING);
            WORKER.execute(() -> {
                Object result;
                try {
                    result = analyze(file);
                } catch (Throwable t) {
                    CylaLix.LOGGER.debug("No se pudo calcular la forma de onda de {}: {}", key, t.toString());
                    result = FAILED;
                }
                // The map is not thread-safe and reads reorder it, so the worker writes under the
                // same lock as get.
                synchronized (WaveformCache.class) {
                    CACHE.put(key, result);
                }
            });
        }
        return Optional.empty();
    }

    public static synchronized boolean isPending(String key) {
        return CACHE.get(key) == PENDING;
    }

    /** Decodifica el fichero completo y resume cada bloque en (pico, energía, grave). */
    static Waveform analyze(Path file) throws Exception {
        try (AudioDecoder dec = DecoderFactory.open(file)) {
            int ch = dec.channels();
            float[] buf = new float[BLOCK * ch];
            // Por bloque: pico (max |mono|), suma de cuadrados (rms) y suma de cuadrados del grave.
            List<float[]> blocks = new ArrayList<>();
            // Paso-bajo simple (~200 Hz) para el componente de graves.
            float alpha = (float) (1.0 - Math.exp(-2.0 * Math.PI * 200.0 / dec.sampleRate()));
            float lp = 0f;
            long total = 0;
            int n;
            while ((n = dec.read(buf, BLOCK)) > 0) {
                float peak = 0f;
                double sq = 0.0, sqLow = 0.0;
                for (int i = 0; i < n; i++) {
                    float s = 0f;
                    for (int c = 0; c < ch; c++) {
                        s += buf[i * ch + c];
                    }
                    // Channels are averaged to mono before any measurement.
                    s /= ch;
                    lp += alpha * (s - lp);
                    peak = Math.max(peak, Math.abs(s));
                    sq += s * s;
                    sqLow += lp * lp;
                }
                blocks.add(new float[] {peak, (float) sq, (float) sqLow, n});
                total += n;
            }
            // Reagrupa los bloques en BINS columnas (max del pico, suma de energía).
            float[] pk = new float[BINS], rms = new float[BINS], low = new float[BINS];
            if (blocks.isEmpty()) {
                return new Waveform(pk, rms, low, 0);
            }
            double[] sq = new double[BINS], lsq = new double[BINS], cnt = new double[BINS];
            for (int i = 0; i < blocks.size(); i++) {
                // With fewer blocks than BINS, some bins get none. For example, 300 blocks map to
                // bins 0, 2, 4… and the odd bins stay empty. With more blocks than BINS, several
                // blocks share one bin.
                int bin = (int) Math.min(BINS - 1L, (long) i * BINS / blocks.size());
                float[] b = blocks.get(i);
                pk[bin] = Math.max(pk[bin], b[0]);
                sq[bin] += b[1];
                lsq[bin] += b[2];
                cnt[bin] += b[3];
            }
            // The floor prevents division by zero on silent input.
            float maxPeak = 1e-4f;
            for (int i = 0; i < BINS; i++) {
                // An empty bin copies its left neighbour so the drawing has no gaps.
                if (cnt[i] == 0) {
                    pk[i] = i > 0 ? pk[i - 1] : 0f;
                    rms[i] = i > 0 ? rms[i - 1] : 0f;
                    low[i] = i > 0 ? low[i - 1] : 0f;
                    continue;
                }
                rms[i] = (float) Math.sqrt(sq[i] / Math.max(1, cnt[i]));
                // Bass is the share of energy that passes the low-pass, capped at 1. It is not
                // rescaled by norm.
                low[i] = sq[i] > 0 ? (float) Math.min(1, lsq[i] / sq[i]) : 0f;
                maxPeak = Math.max(maxPeak, pk[i]);
            }
            // Normaliza pico y energía al mismo máximo para que se comparen en escala común.
            float norm = maxPeak;
            for (int i = 0; i < BINS; i++) {
                pk[i] = Math.min(1f, pk[i] / norm);
                rms[i] = Math.min(1f, rms[i] / norm);
            }
            // For example, 441000 frames at 44100 Hz gives 10000 ms.
            return new Waveform(pk, rms, low, (total * 1000L) / dec.sampleRate());
        }
    }
}
