/*
 * A Minecraft GUI slider that keeps its own copy of a value in the 0–1 range and syncs it with the
 * caller's source. Rendering and mouse handling share the track bounds computed by trackX0 and
 * trackX1, so a click lands where the knob is drawn. Every change goes through setValue, which
 * clamps the value and calls onChange only when it actually moves. The dragging flag links
 * onClick, renderWidget and onRelease: it stops the source from overwriting the value mid-drag and
 * lets a release commit only a drag that started with a click.
 */
package com.cylalix.client.gui.widget;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * A horizontal slider in the neon language (thin outlined track, accent-filled
 * span, square knob with an accent core) with a right-aligned value readout.
 * Drag, scroll or arrow keys adjust; {@code onChange} fires live while dragging
 * and {@code onCommit} fires once on release (and per scroll or key step).
 */
public class NeonSlider extends AbstractWidget {

    private final DoubleSupplier source;
    private final DoubleConsumer onChange;
    private final Runnable onCommit;
    private final DoubleFunction<String> formatter;
    private final int accent;
    private Supplier<String> label;
    private boolean dragging;
    /**
     * Current position in 0–1; it is refreshed from source on each render unless a drag is in
     * progress.
     */
    private double value;
    /** Draw a tick at the track's center. */
    private boolean centerMark;

    public NeonSlider(int x, int y, int w, int h, String label, int accent,
                      DoubleSupplier source, DoubleConsumer onChange, Runnable onCommit,
                      DoubleFunction<String> formatter) {
        super(x, y, w, h, Component.literal(label));
        // Stored as a supplier so dynamicLabel can replace it; the Component passed to super keeps
        // the initial text.
        this.label = () -> label;
        this.accent = accent;
        this.source = source;
        this.onChange = onChange;
        this.onCommit = onCommit;
        this.formatter = formatter;
        // Not clamped here; renderWidget clamps it on the first frame.
        this.value = source.getAsDouble();
    }

    /** Dynamic label text, re-read on every render. */
    public NeonSlider dynamicLabel(Supplier<String> label) {
        this.label = label;
        return this;
    }

    public NeonSlider centerMark() {
        centerMark = true;
        return this;
    }

    /** Common formatter: 0–1 value as a percentage. */
    public static String percent(double v) {
        // Example: 0.456 rounds 45.6 to 46, giving "46%".
        return Math.round(v * 100) + "%";
    }

    // Track bounds are computed on each call from the current label and
    // formatter, so rendering and mouse handling use the same layout.
    private int trackX0() {
        Font f = Minecraft.getInstance().font;
        String l = label.get();
        // Example: a label 40 px wide starts the track 46 px right of the widget's x; with an
        // empty label it starts at x + 2.
        return getX() + (l.isEmpty() ? 2 : f.width(l) + 6);
    }

    private int trackX1() {
        Font f = Minecraft.getInstance().font;
        if (formatter == null) return getX() + getWidth() - 2;
        // The right end must clear the widest readout: "100%" or the
        // formatter's output at either end of the range.
        int widest = Math.max(f.width("100%"), Math.max(
                f.width(formatter.apply(0.0)), f.width(formatter.apply(1.0))));
        // Example: with a width of 200 and a widest readout of 24 px, the track ends at x + 170.
        return getX() + getWidth() - widest - 6;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Skipped while dragging so a source that lags behind onChange cannot pull the knob away
        // from the mouse.
        if (!dragging) value = Mth.clamp(source.getAsDouble(), 0, 1);
        Font f = Minecraft.getInstance().font;
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        int cy = y + h / 2;

        String l = label.get();
        if (!l.isEmpty()) g.drawString(f, l, x, cy - 4, 0xFF8A93A6, false);

        int t0 = trackX0(), t1 = trackX1();
        g.fill(t0, cy - 2, t1, cy + 2, 0xFF10121A);
        g.renderOutline(t0, cy - 2, t1 - t0, 4, 0xFF343A4C);

        // Example: with t0 = 50, t1 = 150 and value 0.25, the knob sits at 75.
        int knobX = t0 + (int) Math.round(value * (t1 - t0));
        if (centerMark) {
            g.fill((t0 + t1) / 2, cy - 4, (t0 + t1) / 2 + 1, cy + 4, 0xFF4A5268);
        }
        // Starts one pixel in so the accent span stays inside the outline.
        g.fill(t0 + 1, cy - 1, knobX, cy + 1, accent);

        boolean hl = isHoveredOrFocused() || dragging;
        g.fill(knobX - 3, y + 1, knobX + 3, y + h - 1, hl ? 0xFFFFFFFF : 0xFFD0D6E2);
        g.fill(knobX - 1, y + 2, knobX + 1, y + h - 2, accent);

        if (formatter != null) {
            String v = formatter.apply(value);
            // Right-aligned to the widget edge, inside the gap trackX1 reserved.
            g.drawString(f, v, x + w - f.width(v), cy - 4, hl ? 0xFFE8ECF4 : 0xFF8A93A6, false);
        }
    }

    private void setFromMouse(double mouseX) {
        int t0 = trackX0(), t1 = trackX1();
        // Math.max(1, …) avoids dividing by zero when the label and readout leave no track.
        // Example: mouse at 100 on a 50–150 track gives 0.5.
        setValue((mouseX - t0) / Math.max(1, t1 - t0));
    }

    private void setValue(double v) {
        double nv = Mth.clamp(v, 0, 1);
        // Positions at a clamped end, or repeats of the same position, do not call onChange.
        if (nv != value) {
            value = nv;
            onChange.accept(value);
        }
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        dragging = true;
        setFromMouse(mouseX);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dx, double dy) {
        setFromMouse(mouseX);
    }

    @Override
    public void onRelease(double mouseX, double mouseY) {
        // Only a drag begun by onClick commits, and only once.
        if (dragging) {
            dragging = false;
            onCommit.run();
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!isMouseOver(mouseX, mouseY)) return false;
        // Only the sign of the scroll counts, so each notch moves the value by 2%. onCommit still
        // runs when the value is already at an end.
        setValue(value + Math.signum(scrollY) * 0.02);
        onCommit.run();
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Arrow keys step the value by 5%, and the widget must be focused to receive them.
        if (!isFocused()) return false;
        if (key == InputConstants.KEY_LEFT || key == InputConstants.KEY_DOWN) {
            setValue(value - 0.05);
            onCommit.run();
            return true;
        }
        if (key == InputConstants.KEY_RIGHT || key == InputConstants.KEY_UP) {
            setValue(value + 0.05);
            onCommit.run();
            return true;
        }
        return false;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        // Always narrated as a percentage, whatever the formatter shows.
        out.add(NarratedElementType.TITLE,
                Component.literal(label.get() + " " + percent(value)));
    }
}
