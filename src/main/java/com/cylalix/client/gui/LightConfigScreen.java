/*
 * Edits one placed light in a small panel that leaves the game running, using a LightEditor built
 * for that light's type. Each edit is applied to the client's copy of the block entity at once.
 * tick sends the editor's config to the server at most once per send interval, and removed forces
 * a final send. tick also closes the screen when the block is no longer a colored light or the
 * player is out of reach.
 */
package com.cylalix.client.gui;

import com.cylalix.block.entity.ColoredLightBlockEntity;
import com.cylalix.client.gui.widget.NeonButton;
import com.cylalix.config.CylaLixConfig;
import com.cylalix.light.LightConfig;
import com.cylalix.light.LightType;
import com.cylalix.network.LightConfigPacket;
import com.cylalix.network.ModNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Compact, non-pausing editor for a single light, built from the same {@link LightEditor}
 * controls as the controller screen, plus a live preview. Edits stream to the server, throttled
 * and flushed when the screen closes.
 */
public class LightConfigScreen extends Screen {

    /**
     * Minimum gap in milliseconds between two config packets, so a dragged slider sends a packet
     * every few ticks rather than on every change.
     */
    private static final long SEND_INTERVAL_MS = 120;

    private final BlockPos pos;
    private final boolean spotlight;
    private final LightType type;
    private LightEditor editor;

    /**
     * Set by onEdit and cleared only after a packet goes out, so a pending edit waits for the next
     * allowed send.
     */
    private boolean dirty;
    private long lastSent;

    private int left;
    private int top;
    private int panelW;
    private int panelH;

    public LightConfigScreen(BlockPos pos, ColoredLightBlockEntity light) {
        super(light.getBlockState().getBlock().getName());
        this.pos = pos.immutable();
        this.type = light.lightType();
        this.spotlight = type.isMoving();
        this.editor = new LightEditor(LightConfig.of(light), this::onEdit);
    }

    @Override
    protected void init() {
        panelW = Math.min(width - 16, 330);
        // Panel height is 150 for moving types and 124 otherwise, plus 18 for the variant row;
        // e.g. a moving type with variants gets 168.
        panelH = (spotlight ? 150 : 124) + (type.variantKind() == LightType.VariantKind.NONE ? 0 : 18);
        left = (width - panelW) / 2;
        top = (height - panelH) / 2;
        // init runs again on resize, so the editor is rebuilt from the previous editor's config
        // instead of the block entity, keeping edits the server has not echoed back.
        editor = new LightEditor(editor.toConfig(), this::onEdit);
        editor.build(w -> addRenderableWidget(w), left + 8, top + 24, panelW - 16, type);
        addRenderableWidget(new NeonButton(left + panelW - 68, top + panelH - 22, 60, 16,
                Component.translatable("gui.done"), 0xFF00E5FF, this::onClose));
    }

    private void onEdit() {
        dirty = true;
        // Optimistic local update so the visuals track the editor every frame.
        if (minecraft != null && minecraft.level != null
                && minecraft.level.getBlockEntity(pos) instanceof ColoredLightBlockEntity light) {
            // Client-side only; the server gets the change through flush.
            editor.toConfig().applyTo(light);
        }
    }

    @Override
    public void tick() {
        // The level is checked before getBlockEntity so a missing world closes the screen instead
        // of failing; closing the screen goes through removed, which sends any pending edit.
        if (minecraft == null || minecraft.player == null || minecraft.level == null
                || !(minecraft.level.getBlockEntity(pos) instanceof ColoredLightBlockEntity)
                || minecraft.player.distanceToSqr(pos.getCenter())
                        > CylaLixConfig.interactDistanceSq()) {
            onClose();
            return;
        }
        flush(false);
    }

    private void flush(boolean force) {
        long now = System.currentTimeMillis();
        // lastSent starts at 0, so the first edit is sent on the next tick.
        if (dirty && (force || now - lastSent >= SEND_INTERVAL_MS)) {
            ModNetwork.sendToServer(new LightConfigPacket(pos, editor.toConfig()));
            dirty = false;
            lastSent = now;
        }
    }

    @Override
    public void removed() {
        // Forced so the last edit reaches the server even inside the throttle window.
        flush(true);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        Theme.panel(g, left, top, panelW, panelH);
        g.drawString(font, title, left + 8, top + 7, 0xFFE8ECF4, false);
        Theme.glowLine(g, left + 1, top + 18, left + panelW - 1, 0xFF00E5FF);
        g.drawString(font, Component.translatable("dj_nightclub.gui.light_hint"),
                left + 8, top + panelH - 18, 0xFF8A93A6, false);
        // The preview is drawn before the widgets, so the controls paint over it.
        editor.renderPreview(g);
        for (Renderable r : renderables) {
            r.render(g, mouseX, mouseY, partialTick);
        }
    }
}
