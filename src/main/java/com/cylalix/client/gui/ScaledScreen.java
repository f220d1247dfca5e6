package com.cylalix.client.gui;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Tela com escala própria: {@link #pixelsPerUnit()} pixels de tela por unidade, em vez do
 * tamanho de GUI do Minecraft. {@code width}/{@code height}, o desenho e o mouse usam essas
 * unidades; as subclasses tratam o mouse nos métodos {@code *Scaled}.
 */
public abstract class ScaledScreen extends Screen {
    /** Our units per vanilla GUI unit: pixelsPerUnit / GUI scale. */
    private double scale = 1;

    protected ScaledScreen(Component title) {
        super(title);
    }

    /** Pixels de tela por unidade desta tela. */
    protected abstract double pixelsPerUnit();

    /** Recalcula a escala e o tamanho a partir da janela; primeira linha de {@code init()}. */
    protected void applyScale() {
        Window window = Minecraft.getInstance().getWindow();
        double ppu = pixelsPerUnit();
        scale = ppu / window.getGuiScale();
        width = (int) (window.getWidth() / ppu);
        height = (int) (window.getHeight() / ppu);
    }

    /** Desenha já em unidades desta tela (fundo e widgets incluídos). */
    protected abstract void renderScaled(GuiGraphics g, int mouseX, int mouseY, float partialTick);

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.pose().pushPose();
        g.pose().scale((float) scale, (float) scale, 1f);
        renderScaled(g, (int) (mouseX / scale), (int) (mouseY / scale), partialTick);
        g.pose().popPose();
    }

    protected boolean mouseClickedScaled(double mx, double my, int button) {
        return super.mouseClicked(mx, my, button);
    }

    protected boolean mouseDraggedScaled(double mx, double my, int button, double dragX, double dragY) {
        return super.mouseDragged(mx, my, button, dragX, dragY);
    }

    protected boolean mouseReleasedScaled(double mx, double my, int button) {
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        return mouseClickedScaled(mx / scale, my / scale, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dragX, double dragY) {
        return mouseDraggedScaled(mx / scale, my / scale, button, dragX / scale, dragY / scale);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        return mouseReleasedScaled(mx / scale, my / scale, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        return super.mouseScrolled(mx / scale, my / scale, scrollX, scrollY);
    }
}
