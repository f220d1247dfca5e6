/*
 * Holds an editable copy of one light's settings and builds the widgets that change it. The
 * constructor and load copy a LightConfig into public fields. build then adds buttons, sliders,
 * swatches and a hex box whose lambdas read and write those fields and call the onChange callback
 * after each edit, and toConfig snapshots the fields back into a config. The hex box is created in
 * build, so load only refreshes it once build has run. renderPreview draws at the position that
 * build records, so it should be called after build.
 */
package com.cylalix.client.gui;

import com.cylalix.client.gui.widget.ColorSwatch;
import com.cylalix.client.gui.widget.NeonButton;
import com.cylalix.client.gui.widget.NeonSlider;
import com.cylalix.light.ColorMode;
import com.cylalix.light.LightColors;
import com.cylalix.light.LightConfig;
import com.cylalix.light.LightType;
import com.cylalix.light.MovePattern;
import com.cylalix.light.MovementMode;
import com.cylalix.light.PadPattern;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class LightEditor {

    /**
     * Public mirrors of the LightConfig fields, read and written directly by the widget lambdas;
     * how speed is read depends on colorMode, and what variant means depends on the light type's
     * variant kind.
     */
    public boolean on;
    public int color;
    public int intensity;
    public ColorMode colorMode;
    /** Rango en ms del slider de parpadeo. */
    private static final int BLINK_MIN_MS = 250;
    private static final int BLINK_MAX_MS = 3000;
    public float speed;
    public MovementMode movement;
    public MovePattern pattern;
    public float pan;
    public float tilt;
    public float beamWidth;
    public int variant;

    /** Reconstruye el editor desde una configuración existente. */
    public LightEditor(LightConfig c, Runnable onChange) {
        this.onChange = onChange;
        load(c);
    }

    /** Carga una configuración en el editor (p. ej. un predeterminado guardado). */
    public void load(LightConfig c) {
        this.on = c.on();
        this.color = c.color();
        this.intensity = c.intensity();
        this.colorMode = c.colorMode();
        this.speed = c.speed();
        this.movement = c.movement();
        this.pattern = c.pattern();
        this.pan = c.pan();
        this.tilt = c.tilt();
        this.beamWidth = c.beamWidth();
        this.variant = c.variant();
        if (hexBox != null) {
            setHex();
        }
    }

    public LightConfig toConfig() {
        return new LightConfig(on, color, intensity, colorMode, speed,
                movement, pattern, pan, tilt, beamWidth, variant);
    }

    /** Inversa: fracción del slider correspondiente a un intervalo en ms. */
    private static double blinkSlider(float speed) {
        // Inverts blinkMs: for ms = 866, log(866/250) / log(12) ≈ 0.5. Intervals outside 250..3000
        // ms are clamped to the slider ends.
        int ms = ColorMode.blinkIntervalMs(speed);
        return Mth.clamp(Math.log(ms / (double) BLINK_MIN_MS) / Math.log(BLINK_MAX_MS / (double) BLINK_MIN_MS), 0.0, 1.0);
    }

    private final Runnable onChange;
    private EditBox hexBox;
    /**
     * True only while setHex writes into the box, so the responder ignores that text instead of
     * treating it as a user edit.
     */
    private boolean updatingHex;

    private void changed() {
        onChange.run();
    }

    private void setColor(int rgb) {
        // Masks off any alpha byte so color stays a 24-bit RGB value; renderPreview adds its own
        // opaque alpha.
        this.color = rgb & 0xFFFFFF;
        setHex();
        changed();
    }

    /**
     * Requires hexBox to exist, which is why load checks for null and why setColor is only reached
     * from widgets made in build.
     */
    private void setHex() {
        updatingHex = true;
        hexBox.setValue(LightColors.toHex(color));
        updatingHex = false;
    }

    /**
     * Preview box bounds, set by build next to the ON/OFF button; they stay zero until build runs.
     */
    private int previewX, previewY, previewW, previewH;

    /**
     * Controles comunes: botón ON/OFF con previsualización, input HEX inline,
     * paleta de acentos, sliders principales y botones de modo. Devuelve la altura total.
     */
    public int build(Consumer<AbstractWidget> add,
                     int x, int y, int w, boolean spotlight) {
        // Rows are 16 px high with 4 px gaps, and two-column rows split w minus one gap, e.g. w =
        // 300 gives colW = 148.
        Font font = Minecraft.getInstance().font;
        final int gap = 4;
        final int colW = (w - gap) / 2;
        final int row = 16;
        int cy = y;

        // Fila 1: botón ON/OFF + preview + input HEX + paleta de acentos
        add.accept(new NeonButton(x, cy, 60, row,
                        () -> Component.translatable(on ? "dj_nightclub.gui.on" : "dj_nightclub.gui.off"),
                        () -> on ? 0xFF7CFF50 : 0xFFFF4050,
                        () -> { on = !on; changed(); })
                .toggled(() -> on));

        previewX = x + 64;
        previewY = cy;
        previewW = 26;
        previewH = row;

        // HEX input
        this.hexBox = new EditBox(
                font, x + 94, cy + 1, 60, row - 2,
                Component.translatable("dj_nightclub.gui.hex"));
        // Seven characters allow a '#' and six hex digits.
        hexBox.setMaxLength(7);
        setHex();
        // Typed text updates color only when parseHex returns a non-negative value, so partial or
        // invalid input leaves the last valid color in place; unlike setColor, this path does not
        // rewrite the box.
        hexBox.setResponder(s -> {
            if (updatingHex) return;
            int parsed = LightColors.parseHex(s);
            if (parsed >= 0) { color = parsed; changed(); }
        });
        add.accept(hexBox);

        // Paleta de acentos
        int sw = 12;
        int sx = x + 160;
        // Swatches start 160 px right of x and step 14 px. The loop stops at the preset count or
        // when the next swatch would cross x + w, e.g. w = 220 fits four swatches, at offsets 160,
        // 174, 188 and 202.
        for (int i = 0; i < LightColors.PRESETS.length && sx + sw <= x + w; i++, sx += sw + 2) {
            int c = LightColors.PRESETS[i];
            add.accept(new ColorSwatch(sx, cy + 2, sw, c,
                    () -> color, this::setColor));
        }
        cy += row + gap;

        // Fila 2: Hue + Saturation
        add.accept(new NeonSlider(x, cy, colW, 12,
                tr("dj_nightclub.gui.hue"), 0xFFFF28C8,
                () -> LightColors.rgbToHsv(color)[0],
                v -> {
                    // Saturation and value are floored at 0.05 and 0.2 because in HSV a grey or
                    // black color has no visible hue, so dragging hue would otherwise change
                    // nothing. The 0.999 factor keeps the hue below 1.0 at the slider's right end.
                    float[] hsv = LightColors.rgbToHsv(color);
                    setColor(LightColors.hsvToRgb((float) v * 0.999f,
                            Math.max(0.05f, hsv[1]), Math.max(0.2f, hsv[2])));
                }, () -> {}, v -> Math.round(v * 360) + "°"));
        add.accept(new NeonSlider(x + colW + gap, cy, colW, 12,
                tr("dj_nightclub.gui.saturation"), 0xFF00E5FF,
                () -> LightColors.rgbToHsv(color)[1],
                v -> {
                    // Value is floored at 0.2 here too, so saturation changes stay visible even
                    // when the color is black.
                    float[] hsv = LightColors.rgbToHsv(color);
                    setColor(LightColors.hsvToRgb(hsv[0], (float) v,
                            Math.max(0.2f, hsv[2])));
                }, () -> {}, NeonSlider::percent));
        cy += 12 + gap;

        // Fila 3: Intensity + Speed
        add.accept(new NeonSlider(x, cy, colW, 12,
                tr("dj_nightclub.gui.intensity"), 0xFFFF9A1E,
                () -> intensity / 100.0,
                v -> { intensity = (int) Math.round(v * 100); changed(); },
                () -> {}, NeonSlider::percent));
        // colorMode picks between two scales each time the slider is read or moved, and it also
        // picks the label. In BLINK mode the slider maps logarithmically to a 250..3000 ms
        // interval that ColorMode converts to a speed. Otherwise it maps linearly to 0.05..4.0,
        // e.g. v = 0.5 gives 2.025, shown as 2.0x.
        add.accept(new NeonSlider(x + colW + gap, cy, colW, 12,
                tr("dj_nightclub.gui.speed"), 0xFF7CFF50,
                () -> colorMode == ColorMode.BLINK
                        ? blinkSlider(speed) : (speed - 0.05f) / 3.95f,
                v -> {
                    if (colorMode == ColorMode.BLINK) {
                        speed = ColorMode.speedForBlinkInterval(blinkMs(v));
                    } else {
                        speed = (float) (0.05f + v * 3.95f);
                    }
                    changed();
                }, () -> {},
                v -> colorMode == ColorMode.BLINK
                        ? blinkMs(v) + " ms" : String.format("%.1fx", 0.05f + v * 3.95f))
                .dynamicLabel(() -> tr(colorMode == ColorMode.BLINK
                        ? "dj_nightclub.gui.blink_interval" : "dj_nightclub.gui.speed")));
        cy += 12 + gap;

        // Fila 4: Botones (color_mode + movement + pattern si aplica)
        int bw = spotlight ? (w - gap * 2) / 3 : colW;
        add.accept(new NeonButton(x, cy, bw, row,
                () -> Component.translatable("dj_nightclub.gui.color_mode",
                        Component.translatable(colorMode.translationKey())),
                () -> 0xFFFF28C8,
                () -> { colorMode = colorMode.next(); changed(); })
                .tooltip(Component.translatable("dj_nightclub.gui.color_mode.tooltip")));

        if (spotlight) {
            add.accept(new NeonButton(x + bw + gap, cy, bw, row,
                    () -> Component.translatable("dj_nightclub.gui.movement",
                            Component.translatable(movement.translationKey())),
                    () -> 0xFF00E5FF,
                    () -> { movement = movement.next(); changed(); })
                    .tooltip(Component.translatable("dj_nightclub.gui.movement.tooltip")));
            add.accept(new NeonButton(x + (bw + gap) * 2, cy, bw, row,
                    () -> Component.translatable("dj_nightclub.gui.pattern",
                            Component.translatable(pattern.translationKey())),
                    () -> 0xFFFF9A1E,
                    () -> { pattern = pattern.next(); changed(); }));
            cy += row + gap;

            // Fila 5: Pan + Tilt + Beam width
            int tw = (w - gap * 2) / 3;
            add.accept(new NeonSlider(x, cy, tw, 12,
                    tr("dj_nightclub.gui.pan"), 0xFF00E5FF,
                    () -> (Mth.wrapDegrees(pan) + 180f) / 360.0,
                    v -> { pan = (float) (v * 360.0 - 180.0); changed(); },
                    () -> {}, v -> Math.round(v * 360.0 - 180.0) + "°"));
            add.accept(new NeonSlider(x + tw + gap, cy, tw, 12,
                    tr("dj_nightclub.gui.tilt"), 0xFF00E5FF,
                    () -> tilt / 80f,
                    v -> { tilt = (float) (v * 80.0); changed(); },
                    () -> {}, v -> Math.round(v * 80.0) + "°"));
            // Beam width spans 2..25 and tilt spans 0..80, e.g. a beam slider at v = 0.5 stores
            // 13.5, shown as 14°.
            add.accept(new NeonSlider(x + (tw + gap) * 2, cy, tw, 12,
                    tr("dj_nightclub.gui.beam_width"), 0xFF00E5FF,
                    () -> (beamWidth - 2f) / 23f,
                    v -> { beamWidth = (float) (2.0 + v * 23.0); changed(); },
                    () -> {}, v -> Math.round(2 + v * 23.0) + "°"));
            cy += 12 + gap;
        } else {
            // Without spotlight the pan/tilt row is skipped, so the returned height is 20 + 16 +
            // 16 + 20 = 72 px, against 88 px with it.
            cy += row + gap;
        }
        return cy - y;
    }

    /** Curva logarítmica: fracción del slider a intervalo de parpadeo en ms. */
    private static int blinkMs(double v) {
        // Computes 250 × 12^v with v clamped to 0..1: v = 0 gives 250 ms, v = 0.5 about 866 ms and
        // v = 1 gives 3000 ms.
        return (int) Math.round(BLINK_MIN_MS * Math.pow(BLINK_MAX_MS / (double) BLINK_MIN_MS, Mth.clamp(v, 0.0, 1.0)));
    }

    /**
     * Construye el bloque de controles de una luz en {@code (x, y)} con ancho {@code w}
     * y devuelve la altura usada. Las luces orientables ({@code LightType#isMoving})
     * reciben los controles de rotación (pan/tilt), patrón de movimiento y tamaño de haz;
     * los tipos con variante reciben además su control propio.
     */
    public int build(Consumer<AbstractWidget> add, int x, int y, int w, LightType type) {
        // The common block is built first, and its height places the variant control below it.
        // Each case adds that control's height plus the 4 px gap: 12 + 4 for a slider, 14 + 4 for
        // the button.
        int h = build(add, x, y, w, type.isMoving());
        int cy = y + h;
        switch (type.variantKind()) {
            // Math.max makes a stored variant of 0 read as one ray, at the slider's left end.
            case LASER_RAYS:
                // Número de rayos: 1..16
                add.accept(new NeonSlider(x, cy, w, 12,
                        tr("dj_nightclub.gui.rays"), 0xFF7CFF50,
                        () -> (Math.max(1, variant) - 1) / 15.0,
                        v -> { variant = 1 + (int) Math.round(v * 15.0); changed(); },
                        () -> {}, v -> String.valueOf(1 + Math.round(v * 15.0))));
                h += 16;
                break;
            // Stored variants below 4 read as 4, at the slider's left end.
            case BALL_SPOTS:
                // Número de puntos: 4..16
                add.accept(new NeonSlider(x, cy, w, 12,
                        tr("dj_nightclub.gui.spots"), 0xFF7CFF50,
                        () -> (Math.max(4, variant) - 4) / 12.0,
                        v -> { variant = 4 + (int) Math.round(v * 12.0); changed(); },
                        () -> {}, v -> String.valueOf(4 + Math.round(v * 12.0))));
                h += 16;
                break;
            case PAD_PATTERN:
                // Each press steps variant by one and wraps to 0 at the number of PadPattern
                // values.
                add.accept(new NeonButton(x, cy, w, 14,
                        () -> Component.translatable("dj_nightclub.gui.pad_pattern",
                                Component.translatable(PadPattern.byId(variant).translationKey())),
                        () -> 0xFF7CFF50,
                        () -> { variant = (variant + 1) % PadPattern.values().length; changed(); }));
                h += 18;
                break;
            default:
                break;
        }
        return h;
    }

    /** Dibuja el cuadro de previsualización del color de la luz. */
    public void renderPreview(GuiGraphics g) {
        g.fill(previewX, previewY, previewX + previewW, previewY + previewH, 0xFF000000);
        // When the light is off, the preview shows a fixed dark grey instead of the color; the
        // black fill drawn first leaves a 1 px border around it.
        int c = on ? (0xFF000000 | color) : 0xFF303030;
        g.fill(previewX + 1, previewY + 1, previewX + previewW - 1, previewY + previewH - 1, c);
    }

    /**
     * Resolves the translation immediately to a String, which the slider labels take.
     */
    private static String tr(String key) {
        return Component.translatable(key).getString();
    }
}
