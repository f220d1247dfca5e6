/*
 * A vertical level control over the range 0..1 that mirrors an external value. While idle, each
 * render re-reads source; while dragging, it keeps its own value so the feed cannot pull the cap
 * away from the mouse. Mouse, wheel and arrow keys all go through set, which clamps and calls
 * onChange only on a real change. onCommit runs once at the end of a drag and after every wheel or
 * key step.
 */
package com.cylalix.client.gui.widget;

import com.cylalix.client.gui.Theme;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

/** Vertical 0..1 fader with a level fill, a grip cap and a tick rail in tenths. */
public class VerticalFader extends AbstractWidget {

    /**
     * Height of the grip cap; the cap travels over height minus CAP.
     */
    private static final int CAP = 7;

    private final int accent;
    private final DoubleSupplier source;
    private final DoubleConsumer onChange;
    private final Runnable onCommit;
    private boolean dragging;
    /**
     * Local value, so a drag is not overwritten by source between frames.
     */
    private double value;

    public VerticalFader(int x, int y, int w, int h, String label, int accent,
                         DoubleSupplier source, DoubleConsumer onChange, Runnable onCommit) {
        super(x, y, w, h, Component.literal(label));
        this.accent = accent;
        this.source = source;
        this.onChange = onChange;
        this.onCommit = onCommit;
        this.value = source.getAsDouble();
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!dragging) value = Mth.clamp(source.getAsDouble(), 0.0, 1.0);
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        int cx = x + w / 2;

        g.fill(cx - 2, y, cx + 2, y + h, 0xFF07080C);
        g.renderOutline(cx - 2, y, 4, h, 0xFF343A4C);

        // tick rail: 11 evenly spaced ticks on both sides
        for (int i = 0; i <= 10; i++) {
            // Tick 0 sits at y + 3 and tick 10 at y + 3 + (h - CAP), matching the cap's midline at
            // values 1 and 0.
            int ty = y + 3 + (h - CAP) * i / 10;
            g.fill(x, ty, x + 2, ty + 1, 0xFF4A5268);
            g.fill(x + w - 2, ty, x + w, ty + 1, 0xFF4A5268);
        }

        // Value 1 puts the cap at the top and 0 at y + h - CAP. For h = 60 and value 0.5,
        // round(26.5) gives y + 27.
        int capY = y + (int) Math.round((1.0 - value) * (h - CAP));
        // level fill under the cap
        g.fill(cx - 1, capY + CAP / 2, cx + 1, y + h - 1, Theme.withAlpha(accent, 0x90));

        boolean hl = isHoveredOrFocused() || dragging;
        g.fill(x + 1, capY, x + w - 1, capY + CAP, hl ? 0xFFFFFFFF : 0xFFC8CEDA);
        g.fill(x + 1, capY + CAP / 2, x + w - 1, capY + CAP / 2 + 1, accent);
    }

    private void setFromMouse(double mouseY) {
        set(1.0 - (mouseY - getY() - CAP / 2.0) / Math.max(1, getHeight() - CAP));
    }

    private void set(double v) {
        double nv = Mth.clamp(v, 0.0, 1.0);
        // The exact comparison keeps repeated drag events at the same clamped value from firing
        // onChange again.
        if (nv != value) {
            value = nv;
            onChange.accept(value);
        }
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // A click jumps the cap to the cursor at once, before any drag.
        dragging = true;
        setFromMouse(mouseY);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dx, double dy) {
        setFromMouse(mouseY);
    }

    @Override
    public void onRelease(double mouseX, double mouseY) {
        // Only a release that ends a drag begun here commits, so onCommit runs once per drag.
        if (dragging) {
            dragging = false;
            onCommit.run();
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!isMouseOver(mouseX, mouseY)) return false;
        set(value + Math.signum(scrollY) * 0.03);
        onCommit.run();
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (!isFocused()) return false;
        // Each arrow press moves the value 5 percent; other keys are not consumed.
        if (key == GLFW.GLFW_KEY_UP) set(value + 0.05);
        else if (key == GLFW.GLFW_KEY_DOWN) set(value - 0.05);
        else return false;
        onCommit.run();
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        // Reads the label with a rounded percentage, for example 0.456 as "46%".
        out.add(NarratedElementType.TITLE, Component.literal(getMessage().getString() + " " + Math.round(value * 100) + "%"));
    }
}
