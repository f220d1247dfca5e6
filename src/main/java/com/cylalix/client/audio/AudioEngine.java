/*
 * Mixes audio for every DJ table into one stereo output. Other threads never touch deck state
 * through the load, unload, apply and release calls; those calls push Runnables onto a queue. The
 * audio thread drains that queue at the start of each loop. If any channel is active and the game
 * is not paused, the thread renders every channel into a 512-frame buffer, soft-clips the mix to
 * 16-bit little-endian PCM and writes it to a line that is opened lazily. Decoders open on a
 * separate loader thread. Each result is posted back as a command and checked against
 * requestedTrack, so a stale load is closed instead of attached. The thread starts on the first
 * channel() call, and shutdown stops it.
 */
package com.cylalix.client.audio;

import com.cylalix.CylaLix;
import com.cylalix.config.CylaLixConfig;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import net.minecraft.core.BlockPos;

/**
 * DJ mahai guztien audio-motorra: hari bakar batek kanal guztiak nahasten ditu eta
 * irteera-lerro bakarrera idazten du.
 *
 * Beste harietatik komandoak bakarrik bidaltzen dira ilaran; audio-hariak exekutatzen ditu.
 */
public final class AudioEngine {

    /**
     * Created eagerly. The audio thread is not started until channel() is first called.
     */
    private static final AudioEngine INSTANCE = new AudioEngine();

    public static AudioEngine get() {
        return INSTANCE;
    }

    public static final int SAMPLE_RATE = 44100;
    /**
     * At 44100 Hz a 512-frame block lasts about 11.6 ms, which is why the no-device path sleeps 11
     * ms.
     */
    private static final int BLOCK = 512;                         // fotograma
    private static final long IDLE_CLOSE_NANOS = 3_000_000_000L;  // 3 s isilik: irteera-lerroa itxi

    /**
     * Concurrent because the client thread adds and removes entries while the audio thread
     * iterates over the values.
     */
    private final Map<BlockPos, TableChannel> channels = new ConcurrentHashMap<>();
    /**
     * Commands are run only by the audio thread, so deck mutations sent through here happen on one
     * thread and in FIFO order.
     */
    private final ConcurrentLinkedQueue<Runnable> commands = new ConcurrentLinkedQueue<>();
    // Deskodetzaileak hari honetan irekitzen dira, audio-haria blokeatu gabe.
    private final ExecutorService loader = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CylaLix-AudioLoader");
        t.setDaemon(true);
        return t;
    });

    /**
     * running and gamePaused are volatile because other threads write them and the loop reads
     * them. line and the two timestamps are used only by the audio thread, except for closeLine in
     * shutdown, which runs after the join.
     */
    private Thread thread;
    private volatile boolean running;
    private volatile boolean gamePaused;
    private volatile String deviceError = "";

    private SourceDataLine line;
    private long lastActiveNanos;
    private long lastDeviceAttempt;

    private AudioEngine() {
    }

    /**
     * Mahaiaren kanala itzultzen du, behar bada sortuta, eta audio-haria abiarazten du.
     */
    public synchronized TableChannel channel(BlockPos pos) {
        ensureThread();
        // Runs under the synchronized lock, so two callers cannot both pass the running check and
        // start two threads. immutable() keeps a mutable position from changing its key after
        // insertion.
        return channels.computeIfAbsent(pos.immutable(), p -> new TableChannel(p, SAMPLE_RATE));
    }

    public TableChannel getChannel(BlockPos pos) {
        // Unlike channel(), this neither creates a channel nor starts the thread, and it returns
        // null for an unknown table.
        return channels.get(pos);
    }

    public Iterable<TableChannel> channels() {
        return channels.values();
    }

    /** Mahai baten kanala kentzen eta askatzen du. */
    public void release(BlockPos pos) {
        // Removing the channel first makes new lookups miss it at once. The actual release is
        // queued so that it runs on the audio thread.
        TableChannel ch = channels.remove(pos);
        if (ch != null) {
            commands.add(ch::releaseAll);
        }
    }

    /** Munduaz deskonektatzean. */
    public void releaseAll() {
        for (BlockPos pos : channels.keySet()) {
            release(pos);
        }
        CueMonitor.clear();
    }

    /**
     * Jokoa pausatuta dagoen bitartean ez da audiorik nahasten.
     */
    public void setGamePaused(boolean paused) {
        this.gamePaused = paused;
    }

    /** Irteerako gailua irekitzea huts egin izanaren mezua ("" ondo dago). */
    public String deviceError() {
        return deviceError;
    }

    // --- beste harietatik igortzen diren komandoak ---

    void load(TableChannel ch, int deck, String trackId, Path file) {
        // The default path opens the file through DecoderFactory on the single loader thread, so
        // loads run one at a time in submission order.
        load(ch, deck, trackId, () -> DecoderFactory.open(file), loader);
    }

    /**
     * Deskodetzailea emandako exekutatzailean irekitzen du eta, pista oraindik eskatuta
     * badago, platerari lotzen dio.
     */
    void load(TableChannel ch, int deck, String trackId, DecoderOpener opener, Executor executor) {
        // requestedTrack is the token that every later result is compared against. Example: load
        // A, then B quickly. When A finishes opening, the request reads B, so A's decoder is
        // closed rather than attached. The queued detach stops the old track while the new one
        // opens.
        ch.requestedTrack[deck] = trackId;
        commands.add(() -> ch.decks[deck].detach());
        executor.execute(() -> {
            AudioDecoder dec;
            try {
                dec = opener.open();
            } catch (IOException | RuntimeException | LinkageError e) {
                CylaLix.LOGGER.warn("No se pudo abrir la pista {}: {}", trackId, e.getMessage());
                // Catching LinkageError as well covers missing codec classes. The message falls
                // back to the exception's class name when it is null.
                String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                commands.add(() -> {
                    if (trackId.equals(ch.requestedTrack[deck])) {
                        ch.decks[deck].fail(trackId, msg);
                    }
                });
                return;
            }
            commands.add(() -> {
                // The second check also discards the decoder when the table's channel was released
                // or replaced while it was opening. In that case the decoder is closed here on the
                // audio thread.
                if (trackId.equals(ch.requestedTrack[deck]) && channels.get(ch.pos) == ch) {
                    ch.decks[deck].attach(trackId, dec, SAMPLE_RATE);
                } else {
                    // Bitartean pista aldatu da edo mahaiaren kanala kendu da
                    dec.close();
                }
            });
        });
    }

    /** Iturri bat ezin izan dela ireki markatzen du. */
    void fail(TableChannel ch, int deck, String trackId, String message) {
        // Overwriting the request also makes any in-flight load of an earlier id discard its
        // decoder.
        ch.requestedTrack[deck] = trackId;
        commands.add(() -> ch.decks[deck].fail(trackId, message));
    }

    void unload(TableChannel ch, int deck) {
        // Clearing the request makes the result of a pending load fail the equals check, so it is
        // closed, unless that load's own id is empty.
        ch.requestedTrack[deck] = "";
        commands.add(() -> ch.decks[deck].detach());
    }

    void apply(TableChannel ch, int deck, boolean playing, long positionMs, boolean seek) {
        commands.add(() -> {
            DeckPlayer d = ch.decks[deck];
            if (!d.hasDecoder() || d.isScratching()) {
                return;
            }
            // The 80 ms tolerance ignores small drift. At a local position of 10050 ms, a
            // requested 10100 ms (a 50 ms gap) keeps playing, while 10200 ms (a 150 ms gap) seeks.
            // Decks with no decoder or that are scratching are skipped, so sync does not fight a
            // scratch.
            if (seek && Math.abs(d.positionMs() - positionMs) > 80) {
                d.seekMs(positionMs);
            }
            d.setPlaying(playing);
        });
    }

    /** Scratch-a hasten du edo, abian badago, helburu-posizioa eguneratzen du. */
    public void scratch(TableChannel ch, int deck, long targetMs, double tau) {
        // The scratching flags and timestamp are kept on the caller's thread. The first call
        // queues scratchStart with tau, and later calls set the target on the deck directly
        // without queuing.
        boolean starting = !ch.scratching[deck];
        ch.scratching[deck] = true;
        ch.scratchUpdated[deck] = System.currentTimeMillis();
        if (starting) {
            commands.add(() -> ch.decks[deck].scratchStart(targetMs, tau));
        } else {
            ch.decks[deck].scratchTargetMs(targetMs);
        }
    }

    public void scratchEnd(TableChannel ch, int deck) {
        // Calling it again after a scratch has ended does nothing, so scratchEnd is queued once
        // per scratch.
        if (!ch.scratching[deck]) {
            return;
        }
        ch.scratching[deck] = false;
        commands.add(() -> ch.decks[deck].scratchEnd());
    }

    // --- audio-haria ---

    private void ensureThread() {
        if (running) {
            return;
        }
        // Only channel() calls this, and it holds the lock, so the check-then-set cannot race with
        // itself.
        running = true;
        thread = new Thread(this::run, "CylaLix-Audio");
        thread.setDaemon(true);
        thread.setPriority(Thread.MAX_PRIORITY - 1);
        thread.start();
    }

    /** Motorra gelditzen du eta baliabide guztiak askatzen ditu. */
    public synchronized void shutdown() {
        // Clearing running lets the loop exit after its current block. The join waits up to 1 s,
        // and then channels are released on the calling thread.
        running = false;
        if (thread != null) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        for (TableChannel ch : channels.values()) {
            ch.releaseAll();
        }
        channels.clear();
        loader.shutdownNow();
        closeLine();
    }

    private void run() {
        // Buffers are allocated once per thread and are stereo-interleaved: BLOCK*2 floats, and 2
        // bytes per sample in pcm.
        float[] mix = new float[BLOCK * 2];
        float[] dry = new float[BLOCK * 2];
        byte[] pcm = new byte[BLOCK * 2 * 2];

        CylaLix.LOGGER.info("Motor de audio de DJ Nightclub iniciado ({} Hz, estéreo)", SAMPLE_RATE);

        while (running) {
            try {
                Runnable cmd;
                // Every queued command runs before the activity check, so a deck attached by a
                // command already counts in this block.
                while ((cmd = commands.poll()) != null) {
                    cmd.run();
                }

                // Kanal aktiborik ez badago (edo jokoa pausatuta badago), ez da ezer idazten.
                boolean active = false;
                if (!gamePaused) {
                    for (TableChannel ch : channels.values()) {
                        if (ch.isActive()) {
                            active = true;
                            break;
                        }
                    }
                }
                // While paused, active stays false, so the loop only idles and writes nothing.
                if (!active) {
                    idle();
                    continue;
                }
                lastActiveNanos = System.nanoTime();

                // Cleared every block because all channels render into the same mix buffer. dry is
                // passed along as a working buffer.
                Arrays.fill(mix, 0f);
                for (TableChannel ch : channels.values()) {
                    ch.render(mix, dry, BLOCK);
                }

                // Nahasketa 16 biteko PCM little-endian bihurtzen da.
                for (int i = 0; i < mix.length; i++) {
                    // Example: 0.5 clips to 0.6875 and becomes 22527. The low byte is stored first
                    // and the high byte second, which gives little-endian order.
                    float s = softClip(mix[i]);
                    int v = (int) (s * 32767f);
                    pcm[i * 2] = (byte) v;
                    pcm[i * 2 + 1] = (byte) (v >> 8);
                }

                if (ensureLine()) {
                    // write blocks until the line's buffer has room, and that paces the loop to
                    // real time.
                    line.write(pcm, 0, pcm.length);
                } else {
                    // Gailurik ez: bloke baten iraupena gutxi gorabehera itxaron.
                    Thread.sleep(11);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Throwable t) {
                CylaLix.LOGGER.error("Error en el hilo de audio de DJ Nightclub", t);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
        closeLine();
        CylaLix.LOGGER.info("Motor de audio de DJ Nightclub detenido");
    }

    /** Isilik dagoenean: pausan lerroa hustu eta denbora luzez isilik badago itxi. */
    private void idle() throws InterruptedException {
        // Analisia eguneratuta mantentzen da isiltasunarekin ere.
        for (TableChannel ch : channels.values()) {
            // SAMPLE_RATE/100 is 441 frames, about 10 ms of silence, which matches the 10 ms sleep
            // below.
            ch.analyzer.feedSilence(SAMPLE_RATE / 100);
        }
        if (line != null) {
            if (gamePaused) {
                // Flushing while paused drops queued samples, so resuming does not replay stale
                // audio.
                line.flush();
            }
            // The device is released after 3 s with no active block, and ensureLine reopens it on
            // the next active one.
            if (System.nanoTime() - lastActiveNanos > IDLE_CLOSE_NANOS) {
                closeLine();
            }
        }
        Thread.sleep(10);
    }

    /** Isoiltze malgua: [-1, 1] tartera mugatu eta kurba kubiko leun bat aplikatzen du. */
    private static float softClip(float x) {
        if (x > 1.0f) {
            x = 1.0f;
        } else if (x < -1.0f) {
            x = -1.0f;
        }
        // The cubic keeps the ends continuous and flat: at 1 it yields 1 with slope 1.5 - 1.5·1² =
        // 0. In the middle, 0.5 maps to 0.5 × 1.375 = 0.6875.
        return x * (1.5f - 0.5f * x * x);
    }

    private boolean ensureLine() {
        if (line != null) {
            return true;
        }
        long now = System.currentTimeMillis();
        // Failed opens are retried at most every 3000 ms; in between, the caller sleeps instead of
        // writing.
        if (now - lastDeviceAttempt < 3000) {
            return false;
        }
        lastDeviceAttempt = now;

        // 44100 Hz, 16-bit, two channels, signed and not big-endian, which matches the byte
        // packing in run().
        AudioFormat format = new AudioFormat(SAMPLE_RATE, 16, 2, true, false);
        try {
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
            SourceDataLine l = (SourceDataLine) AudioSystem.getLine(info);
            // The buffer is 4 bytes per frame times the configured milliseconds. For example, 100
            // ms gives 44100·4·100/1000 = 17640 bytes.
            int bufferBytes = (int) (SAMPLE_RATE * 4L * CylaLixConfig.AUDIO_BUFFER_MS.get() / 1000);
            // The size is rounded down to whole 4-byte frames with a floor of 4096 bytes, so 20 ms
            // (3528 bytes) becomes 4096.
            bufferBytes = Math.max(4096, bufferBytes - (bufferBytes % 4));
            l.open(format, bufferBytes);
            l.start();
            line = l;
            deviceError = "";
            return true;
        } catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
            // The message is kept for deviceError(), and the next attempt waits for the 3 s
            // throttle.
            deviceError = "Sin salida de audio disponible: " + e.getMessage();
            CylaLix.LOGGER.warn("DJ Nightclub: {}", deviceError);
            return false;
        }
    }

    private void closeLine() {
        if (line != null) {
            try {
                line.stop();
                line.flush();
                line.close();
            } catch (Throwable t) {
                CylaLix.LOGGER.debug("Error al cerrar la línea de audio", t);
            }
            // line is set to null even when closing throws, so ensureLine opens a fresh line next
            // time.
            line = null;
        }
    }

    /** Deskodetzaile bat irekitzen duen funtzioa. */
    @FunctionalInterface
    public interface DecoderOpener {
        /**
         * Lets load take any source of decoders; the Path overload supplies one built on
         * DecoderFactory.
         */
        AudioDecoder open() throws IOException;
    }
}
