/*
 * Dialog for choosing a new number for one light, identified by its block position and by the
 * controller it was opened from. The number is kept as text in an edit box. value parses it and
 * clamps it to 1..LightConfig.MAX_NUMBER, and the minus and plus buttons rewrite the box through
 * value. apply sends the result in a ControllerPackets.Renumber packet and closes the dialog. The
 * light's type name and current number are read once in the constructor for the info line.
 */
package com.cylalix.client.gui;

import com.cylalix.block.entity.ColoredLightBlockEntity;
import com.cylalix.client.gui.widget.NeonButton;
import com.cylalix.light.LightConfig;
import com.cylalix.network.ControllerPackets;
import com.cylalix.network.ModNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

/** Renumeración de un canal de luz desde la GUI del controlador. */
public class RenumberScreen extends Screen {

    private final BlockPos controller;
    private final BlockPos target;
    private final Component typeName;
    /**
     * The number the light had when the dialog opened; zero or less is shown as ? and replaced by
     * 1 as the starting and fallback value.
     */
    private final int current;

    private EditBox box;
    private int left;
    private int top;

    public RenumberScreen(BlockPos controller, BlockPos target, ColoredLightBlockEntity light) {
        super(Component.translatable("dj_nightclub.gui.renumber"));
        this.controller = controller.immutable();
        this.target = target.immutable();
        this.typeName = Component.translatable(light.lightType().translationKey());
        this.current = light.getNumber();
    }

    @Override
    protected void init() {
        int width = 200;
        int height = 84;
        // The local width and height shadow the screen's fields; the dialog is a fixed 200x84 box
        // centred in the window, the same size render draws.
        left = (this.width - width) / 2;
        top = (this.height - height) / 2;

        box = new EditBox(font, left + 60, top + 34, 80, 16,
                Component.translatable("dj_nightclub.gui.renumber"));
        // At most three digits keeps parseInt far from overflow, so an empty box is the case that
        // makes parsing fail.
        box.setMaxLength(3);
        box.setFilter(s -> s.chars().allMatch(Character::isDigit));
        box.setValue(String.valueOf(Math.max(1, current)));
        addRenderableWidget(box);
        // Focus starts in the box so the player can type a number right away.
        setInitialFocus(box);

        addRenderableWidget(new NeonButton(left + 8, top + 34, 46, 16, Component.literal("−"),
                Theme.CYAN, () -> step(-1)));
        addRenderableWidget(new NeonButton(left + 146, top + 34, 46, 16, Component.literal("+"),
                Theme.CYAN, () -> step(1)));

        addRenderableWidget(new NeonButton(left + 8, top + 58, 88, 16,
                Component.translatable("gui.cancel"), Theme.RED, this::onClose));
        addRenderableWidget(new NeonButton(left + 104, top + 58, 88, 16,
                Component.translatable("dj_nightclub.gui.apply"), Theme.LIME, this::apply));
    }

    private int value() {
        try {
            // Out-of-range input is clamped rather than rejected: 0 becomes 1, and anything above
            // MAX_NUMBER becomes MAX_NUMBER.
            return Mth.clamp(Integer.parseInt(box.getValue()), 1, LightConfig.MAX_NUMBER);
        } catch (NumberFormatException e) {
            // An unparsable box falls back to the current number, or 1 if the light has none.
            return Math.max(1, current);
        }
    }

    private void step(int d) {
        // Clamps again after the step, so minus at 1 leaves 1 and plus at MAX_NUMBER leaves it
        // unchanged.
        box.setValue(String.valueOf(Mth.clamp(value() + d, 1, LightConfig.MAX_NUMBER)));
    }

    private void apply() {
        // Always sends the clamped value, even if the box holds something out of range or is
        // empty.
        ModNetwork.sendToServer(new ControllerPackets.Renumber(controller, target, value()));
        onClose();
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Either Enter key applies immediately, before the focused widget sees the key.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            apply();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        // This size must match the 200x84 computed in init.
        Theme.panel(g, left, top, 200, 84);
        g.drawString(font, title, left + 8, top + 5, Theme.TEXT, false);
        Theme.glowLine(g, left + 1, top + 16, left + 199, Theme.CYAN);

        Component typeInfo = Component.translatable("dj_nightclub.gui.renumber_info",
                typeName, current > 0 ? String.valueOf(current) : "?");
        g.drawString(font, typeInfo, left + 8, top + 21, Theme.TEXT_DIM, false);

        for (Renderable r : renderables) {
            r.render(g, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
