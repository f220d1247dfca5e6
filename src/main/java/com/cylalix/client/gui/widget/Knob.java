/*
 * A normalized 0..1 value control that draws a dial every frame and edits the value through mouse
 * drag, scroll, arrow keys and double-click reset. Outside a drag the shown value is re-read from
 * source each frame. During a drag the local value field leads and is pushed out through onChange.
 * onCommit runs once when an edit finishes (release, scroll step, key, reset), so callers can keep
 * cheap live updates apart from costlier commits.
 */
package com.cylalix.client.gui.widget;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

/** Round drag-knob parameter control. Drag vertically to change (a fader
 *  column is shown while dragging), scroll or arrow keys to nudge,
 *  double-click to reset. Values are normalized 0..1; {@code bipolar} knobs
 *  light outward from the top center. */
public class Knob extends AbstractWidget {

    /**
     * Angles are in screen space, where y points down: 135° is the lower left, and a 270°
     * clockwise sweep ends at the lower right, so value 0.5 points straight up.
     */
    private static final double START = Math.toRadians(135);
    private static final double SWEEP = Math.toRadians(270);
    /**
     * A drag of BAR_H pixels spans the full 0..1 range, so 32 pixels of movement change the value
     * by 0.5.
     */
    private static final int BAR_H = 64;  // pixels for full-range values in drag bar

    private final String label;
    private final int accent;
    private final DoubleSupplier source;
    private final DoubleConsumer onChange;
    private final Runnable onCommit;
    private final DoubleFunction<String> formatter;
    private final double defaultValue;
    private final boolean bipolar;

    /**
     * Between drags this mirrors source; while dragging it is the only copy of the in-progress
     * value.
     */
    private double value;  // local preview while dragging
    private boolean dragging;
    private double dragStartY;
    private double dragStartValue;        // normalized 0..1
    /**
     * Time of the previous click in milliseconds, used to spot double-clicks; 0 means no pending
     * first click.
     */
    private long lastClick;

    public Knob(int x, int y, int size, String label, int accent, double defaultValue, boolean bipolar,
                DoubleSupplier source, DoubleConsumer onChange, Runnable onCommit,
                DoubleFunction<String> formatter) {
        super(x, y, size, size, Component.literal(label));
        this.label = label;
        this.accent = accent;
        this.defaultValue = defaultValue;
        this.bipolar = bipolar;
        this.source = source;
        this.onChange = onChange;
        this.onCommit = onCommit;
        this.formatter = formatter;
        // The value is not clamped here; the first render clamps it.
        this.value = source.getAsDouble();
    }

    public Knob tooltip(Component text) {
        setTooltip(Tooltip.create(text));
        return this;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Skipping the refresh while dragging stops a source that lags behind onChange from
        // snapping the knob back mid-drag.
        if (!dragging) {
            value = Mth.clamp(source.getAsDouble(), 0.0D, 1.0D);
        }

        int s = getWidth();
        float cx = getX() + s / 2f;
        float cy = getY() + s / 2f;
        float r = s / 2f;
        boolean hl = isHoveredOrFocused() || dragging;

        // Dial face: two-tone disc with a lighter top half - scanline-fill the
        // circle since there is no arc-fill primitive.
        for (int dy = 0; dy < s; dy++) {
            float yy = dy + 0.5f - r;
            // Half the chord width of the circle at this row's center; for s = 20, r = 10 and dy =
            // 0, yy = -9.5, r²-yy² = 9.75, so half = 3.
            int half = (int) Math.floor(Math.sqrt(Math.max(0f, r * r - yy * yy)));
            int color = dy < s / 2 ? 0xFF2B3040 : 0xFF1C202B;
            g.fill((int) (cx - half), getY() + dy, (int) (cx + half), getY() + dy + 1, color);
        }
        // Track ring + lit arc
        int steps = Math.max(16, s * 2);
        double from = bipolar ? 0.5 : 0.0;
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            double ang = START + SWEEP * t;
            int px = (int) Math.floor(cx + Math.cos(ang) * (r + 1.2));
            int py = (int) Math.floor(cy + Math.sin(ang) * (r + 1.2));
            // Bipolar knobs light the span between the center (t = 0.5) and the value in either
            // direction; unipolar knobs light from the start up to the value.
            boolean lit = bipolar
                    ? t >= Math.min(from, value) && t <= Math.max(from, value)
                    : t <= value;
            g.fill(px, py, px + 1, py + 1, lit ? accent : 0xFF3A4050);
        }
        // Pointer
        double ang = START + SWEEP * value;
        // Nine pointer dots run from 25% to 89% of the radius, leaving the hub and the ring clear.
        for (float k = 0.25f; k <= 0.95f; k += 0.08f) {
            int px = (int) Math.floor(cx + Math.cos(ang) * r * k);
            int py = (int) Math.floor(cy + Math.sin(ang) * r * k);
            g.fill(px, py, px + 1, py + 1, hl ? 0xFFFFFFFF : 0xFFD8DDE8);
        }

        if (dragging) {
            renderDragBar(g, cx);
        } else if (hl && formatter != null) {
            Font font = Minecraft.getInstance().font;
            String v = formatter.apply(value);
            g.pose().pushPose();
            // Raising z by 200 draws the readout over neighbouring widgets rendered later.
            g.pose().translate(0, 0, 200);
            int w = font.width(v);
            int tx = (int) cx - w / 2;
            int ty = getY() - 10;
            g.fill(tx - 2, ty - 1, tx + w + 2, ty + 9, 0xE0000000);
            g.drawString(font, v, tx, ty, accent, false);
            g.pose().popPose();
        }
    }

    /** Linear fader column shown while dragging. */
    private void renderDragBar(GuiGraphics g, float cx) {
        Font font = Minecraft.getInstance().font;
        // The bar is placed so the start value sits at the drag's start Y, so
        // the value under the cursor never jumps.
        int top = (int) Math.round(dragStartY - (1.0 - dragStartValue) * BAR_H);
        int x0 = (int) cx - 8;
        int x1 = (int) cx + 8;
        g.pose().pushPose();
        g.pose().translate(0, 0, 300);
        g.fill(x0 - 1, top - 7, x1 + 1, top + BAR_H + 7, 0xF0090A10);
        g.renderOutline(x0 - 1, top - 7, x1 - x0 + 2, BAR_H + 14, accent);
        // Rail
        g.fill((int) cx - 1, top, (int) cx + 1, top + BAR_H + 1, 0xFF2A2F3C);
        // Tick marks
        for (int i = 0; i <= 10; i++) {
            // Ticks fall every tenth of the bar with integer rounding (0, 6, 12, 19, ... 64); the
            // middle one is longer and white on bipolar knobs to mark the center.
            int ty = top + i * BAR_H / 10;
            int len = (i == 5 && bipolar) ? 6 : (i % 5 == 0 ? 4 : 2);
            int c = (i == 5 && bipolar) ? 0xFFFFFFFF : 0xFF5A6070;
            g.fill(x0 + 1, ty, x0 + 1 + len, ty + 1, c);
            g.fill(x1 - 1 - len, ty, x1 - 1, ty + 1, c);
        }
        // Fill from center (bipolar) or bottom
        int capY = top + (int) Math.round((1.0 - value) * BAR_H);
        // The lit segment grows from the bar's middle for bipolar knobs and from the bottom
        // otherwise, and min/max lets it run up or down.
        int fromY = bipolar ? top + BAR_H / 2 : top + BAR_H;
        g.fill((int) cx - 1, Math.min(fromY, capY), (int) cx + 1, Math.max(fromY, capY) + 1, accent);
        // Cap with tiny faceted-button shading
        g.fill(x0 + 2, capY - 4, x1 - 2, capY + 5, 0xFF0E1016);
        g.fill(x0 + 3, capY - 3, x1 - 3, capY + 4, 0xFFC9CFDB);
        g.fill(x0 + 3, capY - 3, x1 - 3, capY - 2, 0xFFF2F4F8);
        g.fill(x0 + 3, capY, x1 - 3, capY + 1, accent);
        g.fill(x0 + 4, capY + 2, x1 - 4, capY + 3, 0xFF8A90A0);
        // Value readout above the bar
        if (formatter != null) {
            String v = label + " " + formatter.apply(value);
            int w = font.width(v);
            int tx = (int) cx - w / 2;
            int ty = top - 18;
            g.fill(tx - 2, ty - 1, tx + w + 2, ty + 9, 0xF0000000);
            g.drawString(font, v, tx, ty, accent, false);
        }
        g.pose().popPose();
    }

    /**
     * Same reset as a double-click, available to callers directly.
     */
    public void reset() {
        set(defaultValue);
        onCommit.run();
    }

    /**
     * The single write path: it clamps, applies the detent and fires onChange only on a real
     * change. Commit is left to each caller.
     */
    private void set(double v) {
        double nv = Mth.clamp(v, 0.0D, 1.0D);
        // Soft detent at bipolar center so the center value is sticky
        if (bipolar && Math.abs(nv - 0.5) < 0.015) {
            nv = 0.5;
        }
        if (nv != value) {
            value = nv;
            onChange.accept(value);
        }
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        long now = System.currentTimeMillis();
        // A second click within 300 ms resets instead of starting a drag. Clearing lastClick stops
        // a third quick click from counting as another double-click.
        if (now - lastClick < 300) {
            set(defaultValue);
            onCommit.run();
            lastClick = 0;
            return;
        }
        lastClick = now;
        dragging = true;
        dragStartY = mouseY;
        dragStartValue = value;
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dx, double dy) {
        set(dragStartValue + (dragStartY - mouseY) / BAR_H);
    }

    @Override
    public void onRelease(double mouseX, double mouseY) {
        // The flag check keeps a release without a matching press from committing.
        if (dragging) {
            dragging = false;
            onCommit.run();
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!isMouseOver(mouseX, mouseY)) {
            return false;
        }
        set(value + Math.signum(scrollY) * 0.025);
        onCommit.run();
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Keys act only while focused; each press moves the value 0.05, twenty presses for the
        // full range.
        if (!isFocused()) {
            return false;
        }
        if (key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_UP) {
            set(value + 0.05);
        } else if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_DOWN) {
            set(value - 0.05);
        } else {
            return false;
        }
        onCommit.run();
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        out.add(NarratedElementType.TITLE, Component.literal(label + " " + (formatter != null ? formatter.apply(value) : "")));
    }

    public String label() {
        return label;
    }
}
