package com.cylalix.client.lighting;

import com.cylalix.block.entity.ColoredLightBlockEntity;
import com.cylalix.block.entity.FloorPadBlockEntity;
import com.cylalix.client.audio.AudioAnalysis;
import com.cylalix.light.ColorMode;
import com.cylalix.light.LightColors;

/** Evaluates the current RGB and brightness of a stage light. */
public final class LightAnimator {
    private LightAnimator() {}

    /** Output of {@link #evaluate}; reused to avoid per-frame allocations. */
    public static final class State {
        public float r;
        public float g;
        public float b;
        public float brightness;

        public int rgb() {
            // Packs the channels as 0xRRGGBB with each one truncated to 0..255, so 1.0 gives 255
            // and 0.5 gives 127. This assumes the channels are still in 0..1.
            return ((int) (r * 255) << 16) | ((int) (g * 255) << 8) | (int) (b * 255);
        }
    }

    /**
     * @param seconds animation clock in seconds
     */
    public static void evaluate(ColoredLightBlockEntity light, double seconds, State out) {
        // When the light is off, the base color is still written so callers always have a color;
        // only the brightness drops to 0.
        if (!light.isOn() || light.getIntensity() <= 0) {
            setRgb(out, light.getColor());
            out.brightness = 0f;
            return;
        }
        // Intensity is a percentage, so 75 gives 0.75.
        float bright = light.getIntensity() / 100f;
        float rate = light.getSpeed();
        // Small per-light offset so a fleet of identical fixtures doesn't pulse in lockstep.
        // The position's hash, spread by a large odd multiplier so that neighbours differ widely.
        long posHash = light.getBlockPos().hashCode() * 0x9E3779B9L;
        // Its low 10 bits (0..1023) map to a hue offset of 0..~0.15. For example, 512 gives 0.075.
        float phaseOffset = ((posHash & 0x3FF) / 1024f) * 0.15f;
        switch (light.getColorMode()) {
            case FIXED -> {
                setRgb(out, light.getColor());
                out.brightness = bright;
            }
            case CYCLE -> {
                // The hue advances 0.08 per second per unit of speed, starting from the hue of the
                // configured color.
                float hue = LightColors.rgbToHsv(light.getColor())[0] + (float) (seconds * rate * 0.08) + phaseOffset;
                setRgb(out, LightColors.hsvToRgb(hue, 1f, 1f));
                out.brightness = bright;
            }
            case STROBE -> {
                double cycle = seconds * rate * 6.0;
                // At 6 cycles per second per unit of speed, each cycle is lit for its first 30%.
                // At speed 1 that is about 0.05 s lit out of every 0.167 s.
                boolean on = (cycle - Math.floor(cycle)) < 0.3;
                setRgb(out, light.getColor());
                // Between flashes the light dims to 4% instead of going black.
                out.brightness = on ? bright : bright * 0.04f;
            }
            case BLINK -> {
                double cycle = seconds * rate;
                // One cycle per 1/speed seconds, half lit and half fully dark. At speed 2 that is
                // 0.25 s on and 0.25 s off.
                boolean on = (cycle - Math.floor(cycle)) < 0.5;
                setRgb(out, light.getColor());
                out.brightness = on ? bright : 0f;
            }
            case MUSIC_STROBE -> {
                // near never returns null. With no qualifying deck it returns
                // AudioAnalysis.SILENT.
                AudioAnalysis music = MusicContext.near(light.getBlockPos());
                float baseHue = LightColors.rgbToHsv(light.getColor())[0];
                // Strobe floor when there is no music: ~4% between flashes.
                final float K_FLOOR = 0.04f;
                // Secondary metronome at the rate slider.
                double cycle = seconds * rate * 6.0;
                // Lit for 35% of each sixth-of-a-second-per-speed cycle.
                boolean metronomeOn = (cycle - Math.floor(cycle)) < 0.35;
                if (music.isSilent()) {
                    setRgb(out, light.getColor());
                    out.brightness = metronomeOn ? bright : bright * K_FLOOR;
                    // Leaves the switch here, so a silent track behaves like a plain strobe with
                    // the fixed color.
                    break;
                }
                // The hue jumps 0.37 for every beat counted, so the color changes on each beat.
                float hue = baseHue + music.beatCount() * 0.37f + phaseOffset;
                setRgb(out, LightColors.hsvToRgb(hue, 1f, 1f));
                // While a music beat is in its decay window, the slider metronome switches
                // between full intensity and a dimmed level. Otherwise the fixture sits at a
                // low music-driven glow.
                boolean beatInWindow = music.beatPulse() > 0.25f;
                if (beatInWindow) {
                    // Between metronome pulses inside a beat window, the light dims to 15%.
                    out.brightness = metronomeOn ? bright : bright * 0.15f;
                } else {
                    // Capped low so only beat events are noticeably bright.
                    float musicGlow = Math.min(0.12f, music.level() * 0.20f);
                    // The glow is level × 0.20, capped at 0.12. A level of 0.5 gives 0.10, and any
                    // level of 0.6 or more gives 0.12.
                    out.brightness = bright * musicGlow;
                }
            }
            case MUSIC -> {
                AudioAnalysis music = MusicContext.near(light.getBlockPos());
                float baseHue = LightColors.rgbToHsv(light.getColor())[0];
                if (music.isSilent()) {
                    // Nothing to react to: slow hue sweep at moderate brightness.
                    float hue = baseHue + (float) (seconds * 0.03) + phaseOffset;
                    setRgb(out, LightColors.hsvToRgb(hue, 1f, 1f));
                    out.brightness = bright * 0.6f;
                } else {
                    // The hue step per beat is 0.137 × speed, with speed floored at 0.3. At speed
                    // 0 the hue still moves about 0.041 per beat.
                    float hue = baseHue + music.beatCount() * 0.137f * Math.max(0.3f, rate) + phaseOffset;
                    setRgb(out, LightColors.hsvToRgb(hue, 1f, 1f));
                    // With level 0.5 and pulse 0.4 this is 0.35 + 0.3 + 0.2 = 0.85, capped at 1.
                    out.brightness = bright * Math.min(1f, 0.35f + music.level() * 0.6f + music.beatPulse() * 0.5f);
                }
            }
            // Any other mode leaves out holding whatever it had from its previous use.
            default -> {}
        }
    }

    /**
     * Pad variant: derives a clock and hue drift from the pad's color mode, then lets the pad's
     * own pattern add a per-tile hue offset and brightness factor.
     *
     * <p>STROBE advances the clock in discrete steps; BLINK switches the pad fully off during the
     * second half of each cycle.
     */
    public static void evaluatePad(FloorPadBlockEntity pad, double seconds, State out) {
        // Only the brightness is reset. r, g and b keep their values from the previous call.
        if (!pad.isOn() || pad.getIntensity() <= 0) {
            out.brightness = 0f;
            return;
        }
        float bright = pad.getIntensity() / 100f;
        float[] hsv = LightColors.rgbToHsv(pad.getColor());

        // Mode → (pattern clock, hue offset).
        double clock;
        float hueDrift = 0f;
        switch (pad.getColorMode()) {
            case CYCLE -> {
                clock = seconds * pad.getSpeed();
                // The hue drifts 0.05 per second per unit of speed, on top of the pattern clock.
                hueDrift = (float) (seconds * pad.getSpeed() * 0.05);
            }
            // Flooring makes the clock jump in whole steps, 6 per second per unit of speed.
            case STROBE -> clock = Math.floor(seconds * pad.getSpeed() * 6.0);
            case MUSIC_STROBE -> {
                AudioAnalysis music = MusicContext.near(pad.getBlockPos());
                // With music playing, the pattern advances one step per beat. A silent track falls
                // back to the stepped strobe clock.
                clock = music.isSilent() ? Math.floor(seconds * pad.getSpeed() * 6.0) : music.beatCount();
                hueDrift = music.beatCount() * 0.37f;
                // The pads only fire when a beat is in its decay AND the rate-metronome is on
                // (a 35% pulse).
                double cycle = seconds * pad.getSpeed() * 6.0;
                boolean metronomeOn = (cycle - Math.floor(cycle)) < 0.35;
                // With music playing, the pads fire only when the beat pulse exceeds 0.25 and the
                // metronome is in its 35% window. A silent track goes straight on to the pattern.
                if (!music.isSilent() && (music.beatPulse() <= 0.25f || !metronomeOn)) {
                    // Off: solid tint at very low brightness.
                    out.brightness = bright * 0.05f;
                    setRgb(out, LightColors.hsvToRgb(hsv[0] + hueDrift, 1f, 1f));
                    return;
                }
            }
            case MUSIC -> {
                AudioAnalysis music = MusicContext.near(pad.getBlockPos());
                // Between beats the clock creeps forward by pulse × 0.3. Beat 12 with pulse 0.5
                // gives 12.15.
                clock = music.isSilent() ? seconds * 0.5 : music.beatCount() + music.beatPulse() * 0.3;
                hueDrift = music.beatCount() * 0.11f;
            }
            // FIXED and BLINK land here. BLINK then overrides the clock below.
            default -> clock = seconds * pad.getSpeed();
        }
        if (pad.getColorMode() == ColorMode.BLINK) {
            double cycle = seconds * pad.getSpeed();
            if ((cycle - Math.floor(cycle)) >= 0.5) {
                out.brightness = 0f;
                return;
            }
            // During the lit half the pattern is frozen at clock 0.
            clock = 0.0;
        }

        // The pattern writes a hue offset into PAD_TMP[0] and a brightness factor into PAD_TMP[1].
        // Because PAD_TMP is one shared array, its contents hold only until the next evaluatePad
        // call.
        pad.pattern().evaluate(pad.getBlockPos().getX(), pad.getBlockPos().getZ(), clock, PAD_TMP);
        float hue = hsv[0] + hueDrift + PAD_TMP[0];
        // Saturation is at least 0.6, so pale or white pad colors still show a tint. Value stays
        // at 1 and brightness carries the level.
        setRgb(out, LightColors.hsvToRgb(hue, Math.max(0.6f, hsv[1]), 1f));
        out.brightness = bright * PAD_TMP[1];
    }

    private static final float[] PAD_TMP = new float[2];

    private static void setRgb(State s, int rgb) {
        // Reads 0xRRGGBB and ignores any bits above 24. For example, 0xFF8000 gives 1, about 0.502
        // and 0.
        s.r = ((rgb >> 16) & 0xFF) / 255f;
        s.g = ((rgb >> 8) & 0xFF) / 255f;
        s.b = (rgb & 0xFF) / 255f;
    }
}
