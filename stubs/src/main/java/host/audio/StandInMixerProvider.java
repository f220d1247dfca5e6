// Stand-in audio device (not a real sound card; these machines have none): a javax.sound.sampled mixer whose
// SourceDataLine accepts 16-bit signed little-endian PCM, consumes it at the format's byte rate (write blocks while
// the line's buffer is full, so callers are paced at real time) and, with -Dstubs.audio.out=FILE, writes the PCM it
// receives to FILE as a WAV file (sizes in the header patched after every write; later lines append while the
// format stays the same, another format starts the file again).
package host.audio;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import javax.sound.sampled.*;
import javax.sound.sampled.spi.MixerProvider;

public class StandInMixerProvider extends MixerProvider {
    private static final StandInMixer MIXER = new StandInMixer();

    @Override public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {StandInMixer.INFO}; }

    @Override public Mixer getMixer(Mixer.Info info) {
        if (info == null || info == StandInMixer.INFO) return MIXER;
        throw new IllegalArgumentException("Mixer not supported: " + info);
    }

    private static final AudioFormat.Encoding PCM = AudioFormat.Encoding.PCM_SIGNED;
    private static final DataLine.Info LINE_INFO = new DataLine.Info(SourceDataLine.class, new AudioFormat[] {
            new AudioFormat(PCM, AudioSystem.NOT_SPECIFIED, 16, 1, 2, AudioSystem.NOT_SPECIFIED, false),
            new AudioFormat(PCM, AudioSystem.NOT_SPECIFIED, 16, 2, 4, AudioSystem.NOT_SPECIFIED, false)},
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

    /** A mixer of any number of source lines; no target lines, controls or synchronisation. */
    static final class StandInMixer implements Mixer {
        static final Mixer.Info INFO = new Mixer.Info("Stand-in audio device", "stubs", "Paced PCM sink (optionally to WAV)", "1") {};

        @Override public Mixer.Info getMixerInfo() { return INFO; }
        @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINE_INFO}; }
        @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        @Override public Line.Info[] getSourceLineInfo(Line.Info info) {
            return info.matches(LINE_INFO) ? getSourceLineInfo() : new Line.Info[0];
        }
        @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        @Override public boolean isLineSupported(Line.Info info) { return info.matches(LINE_INFO); }
        @Override public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) throw new IllegalArgumentException("Line not supported: " + info);
            return new PacedLine();
        }
        @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        /**
         * Always empty, because PacedLine instances are not tracked. A Java Sound mixer lists here
         * the source lines currently open on it.
         */
        @Override public Line[] getSourceLines() { return new Line[0]; }
        @Override public Line[] getTargetLines() { return new Line[0]; }
        @Override public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("Synchronization not supported");
        }
        @Override public void unsynchronize(Line[] lines) {}
        @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        @Override public void open() {}
        @Override public void close() {}
        /**
         * open and close do nothing, and the mixer always reports itself open. Under the Line
         * contract, a real mixer reports closed until open is called and again after close.
         */
        @Override public boolean isOpen() { return true; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type type) { return false; }
        @Override public Control getControl(Control.Type type) { throw new IllegalArgumentException("No controls"); }
        /**
         * Listeners are dropped, so no LineEvent is ever delivered. Java Sound mixers and lines
         * notify registered listeners of OPEN, CLOSE, START and STOP.
         */
        @Override public void addLineListener(LineListener l) {}
        @Override public void removeLineListener(LineListener l) {}
    }

    /**
     * Playback clock: while running, "consumed" moves towards "written" at the byte rate from an anchor (time,
     * bytes); an empty buffer re-anchors, so an underrun earns no credit.
     */
    static final class PacedLine implements SourceDataLine {
        private AudioFormat format;
        private int bufferSize, frameSize;
        private double bytesPerNano;
        private boolean open, running;
        private long written, consumed, anchorBytes, anchorNanos;
        private WavOut wav;

        @Override public void open() throws LineUnavailableException { open(new AudioFormat(44100, 16, 2, true, false)); }
        @Override public void open(AudioFormat f) throws LineUnavailableException { open(f, AudioSystem.NOT_SPECIFIED); }
        @Override public synchronized void open(AudioFormat f, int size) throws LineUnavailableException {
            if (open) throw new IllegalStateException("Line already open");
            if (!LINE_INFO.isFormatSupported(f) || f.getSampleRate() <= 0)
                throw new IllegalArgumentException("Unsupported format: " + f);
            format = f;
            frameSize = f.getFrameSize();
            bytesPerNano = f.getSampleRate() * frameSize / 1e9;
            int bytes = size == AudioSystem.NOT_SPECIFIED ? (int) (f.getSampleRate() / 2) * frameSize : size;
            bufferSize = Math.max(frameSize, bytes - bytes % frameSize);
            written = consumed = anchorBytes = 0;
            anchorNanos = System.nanoTime();
            String out = System.getProperty("stubs.audio.out");
            wav = out == null || out.isEmpty() ? null : WavOut.open(Path.of(out), f);
            open = true;
        }

        private void advance() {
            long now = System.nanoTime();
            if (running) {
                long c = anchorBytes + (long) ((now - anchorNanos) * bytesPerNano);
                c -= c % frameSize;
                if (c < written) { consumed = Math.max(consumed, c); return; }
                consumed = written;
            }
            anchorBytes = consumed;
            anchorNanos = now;
        }

        @Override public int write(byte[] b, int off, int len) {
            if (len % frameSize != 0) throw new IllegalArgumentException("Length is not a whole number of frames: " + len);
            int done = 0;
            synchronized (this) {
                if (!open) return 0;
                try {
                    while (done < len && open) {
                        advance();
                        int space = (int) (bufferSize - (written - consumed));
                        space -= space % frameSize;
                        if (space > 0) {
                            int n = Math.min(space, len - done);
                            if (wav != null) wav.append(b, off + done, n);
                            written += n;
                            done += n;
                        } else if (running) {
                            int need = Math.min(len - done, Math.max(frameSize, bufferSize / 2));
                            wait(Math.max(1, (long) (need / bytesPerNano / 1e6)));
                        } else {
                            wait();
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return done;
        }

        @Override public synchronized void drain() {
            try {
                // Returns at once when the line is stopped, even with bytes still queued, and also
                // when stop or close wakes it. The SourceDataLine contract instead has drain on a
                // stopped line with queued data block until the line runs and empties.
                while (open && running) {
                    advance();
                    long left = written - consumed;
                    if (left <= 0) return;
                    wait(Math.max(1, (long) (left / bytesPerNano / 1e6)));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override public synchronized void flush() {
            advance();
            written = consumed;
            notifyAll();
        }
        @Override public synchronized void start() {
            advance();
            running = open;
            advance();
            notifyAll();
        }
        @Override public synchronized void stop() {
            advance();
            running = false;
            notifyAll();
        }
        @Override public synchronized void close() {
            advance();
            open = running = false;
            wav = null;
            notifyAll();
        }

        @Override public synchronized boolean isOpen() { return open; }
        @Override public synchronized boolean isRunning() { return running; }
        @Override public synchronized boolean isActive() { advance(); return running && consumed < written; }
        @Override public synchronized AudioFormat getFormat() { return format; }
        @Override public synchronized int getBufferSize() { return bufferSize; }
        @Override public synchronized int available() { advance(); return open ? (int) (bufferSize - (written - consumed)) : 0; }
        @Override public int getFramePosition() { return (int) getLongFramePosition(); }
        @Override public synchronized long getLongFramePosition() { advance(); return frameSize == 0 ? 0 : consumed / frameSize; }
        @Override public long getMicrosecondPosition() {
            return format == null ? 0 : (long) (getLongFramePosition() * 1e6 / format.getSampleRate());
        }
        @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        @Override public Line.Info getLineInfo() { return LINE_INFO; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type type) { return false; }
        @Override public Control getControl(Control.Type type) { throw new IllegalArgumentException("No controls"); }
        /**
         * Listeners are ignored here too, so start, stop, open and close send no LineEvent.
         */
        @Override public void addLineListener(LineListener l) {}
        @Override public void removeLineListener(LineListener l) {}
    }

    /** The WAV file fed by the lines: 44-byte PCM header, data appended, RIFF and data sizes kept current. */
    static final class WavOut {
        private static WavOut current;
        private final Path path;
        private final AudioFormat format;
        private final RandomAccessFile file;
        private long dataBytes;

        private WavOut(Path path, AudioFormat f) throws IOException {
            this.path = path;
            format = f;
            if (path.toAbsolutePath().getParent() != null) java.nio.file.Files.createDirectories(path.toAbsolutePath().getParent());
            file = new RandomAccessFile(path.toFile(), "rw");
            file.setLength(0);
            int ch = f.getChannels(), rate = (int) f.getSampleRate(), bits = f.getSampleSizeInBits();
            file.writeBytes("RIFF");
            le(36);
            file.writeBytes("WAVEfmt ");
            le(16);
            file.write(new byte[] {1, 0, (byte) ch, 0});
            le(rate);
            le(rate * f.getFrameSize());
            file.write(new byte[] {(byte) f.getFrameSize(), 0, (byte) bits, 0});
            file.writeBytes("data");
            le(0);
        }

        static synchronized WavOut open(Path path, AudioFormat f) {
            if (current != null && current.path.equals(path) && current.format.matches(f)) return current;
            try {
                if (current != null) current.file.close();
                return current = new WavOut(path, f);
            } catch (IOException e) {
                throw new UncheckedIOException("stand-in audio device: cannot write " + path, e);
            }
        }

        synchronized void append(byte[] b, int off, int len) {
            try {
                file.seek(44 + dataBytes);
                file.write(b, off, len);
                dataBytes += len;
                file.seek(4);
                le((int) (36 + dataBytes));
                file.seek(40);
                le((int) dataBytes);
            } catch (IOException e) {
                throw new UncheckedIOException("stand-in audio device: cannot write " + path, e);
            }
        }

        private void le(int v) throws IOException {
            file.write(new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)});
        }
    }
}
