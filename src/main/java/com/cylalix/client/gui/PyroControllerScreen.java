/*
 * Client screen that lists the pyrotechnic machines in the controller's area and sends commands
 * for them to the server. init lays out four sections: one for all types (the null entry) and one
 * per type. Each section is a row of buttons whose actions go through send as a
 * ControllerPackets.Pyro packet. machines filters the client-tracked machines by level, type and
 * area, and is called when building buttons, from the ON buttons' toggled state, and on every
 * render for the counts. tick closes the screen once the controller block is gone or the player is
 * out of reach.
 */
package com.cylalix.client.gui;

import com.cylalix.CylaLix;
import com.cylalix.block.entity.ClientTrackedBlockEntities;
import com.cylalix.block.entity.PyroControllerBlockEntity;
import com.cylalix.block.entity.PyroMachineBlockEntity;
import com.cylalix.client.gui.widget.NeonButton;
import com.cylalix.client.render.WorldOverlays;
import com.cylalix.config.CylaLixConfig;
import com.cylalix.light.LightGroupService;
import com.cylalix.network.ControllerPackets;
import com.cylalix.network.ModNetwork;
import com.cylalix.pyro.PyroType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Controla los efectos pirotécnicos de las máquinas situadas en la zona del controlador. */
public class PyroControllerScreen extends Screen {

    /**
     * Passed to WorldOverlays.toggleArea as the area color; the area button's own color is this
     * value with full alpha, 0xFFFF8020.
     */
    public static final int AREA_COLOR = 0xFF8020;

    /**
     * Pulse lengths in seconds; each becomes one button that sends s * 20 ticks, so 5 s sends 100.
     */
    private static final int[] SECONDS = {1, 2, 5, 10};
    /**
     * Order of the on-screen sections; null stands for every type at once and is passed as-is to
     * machines, color, the packet and the icon drawing.
     */
    private static final PyroType[] SECTIONS = {null, PyroType.SMOKE, PyroType.FLAME, PyroType.CONFETTI};

    private final BlockPos pos;
    private int left;
    private int top;
    private int panelW;
    private int panelH;

    public PyroControllerScreen(BlockPos pos) {
        super(Component.translatable("block.dj_nightclub.pyro_controller"));
        // Stored immutable so the position used in packets and area checks cannot change under the
        // screen.
        this.pos = pos.immutable();
    }

    /** Pirotécnicos en la zona de este controlador, opcionalmente de un tipo. */
    private List<PyroMachineBlockEntity> machines(PyroType type) {
        List<PyroMachineBlockEntity> out = new ArrayList<>();
        // Before the client or level is available, an empty list makes every section report no
        // machines.
        if (minecraft == null || minecraft.level == null) return out;
        int range = LightGroupService.range();
        // Keeps machines that are still loaded in the current level, match the type (any type when
        // null) and lie within range of the controller according to LightGroupService.inArea.
        for (PyroMachineBlockEntity m : ClientTrackedBlockEntities.pyro()) {
            if (!m.isRemoved() && m.getLevel() == minecraft.level
                    && (type == null || m.pyroType() == type)
                    && LightGroupService.inArea(pos, m.getBlockPos(), range)) {
                out.add(m);
            }
        }
        return out;
    }

    @Override
    protected void init() {
        // The panel is at most 420x250 and leaves at least 4 pixels on each side in small windows;
        // it is then centred.
        panelW = Math.min(width - 8, 420);
        panelH = Math.min(height - 8, 250);
        left = (width - panelW) / 2;
        top = (height - panelH) / 2;

        addRenderableWidget(new NeonButton(left + panelW - 14, top + 3, 11, 11, Component.literal("×"),
                Theme.RED, this::onClose));
        // Label, color and toggled state are given as suppliers reading WorldOverlays, so the text
        // can switch between show and hide without rebuilding the screen.
        addRenderableWidget(new NeonButton(left + panelW - 92, top + 2, 74, 12,
                () -> Component.translatable(WorldOverlays.isShowingArea(pos)
                        ? "dj_nightclub.gui.hide_area" : "dj_nightclub.gui.show_area"),
                () -> 0xFFFF8020, () -> WorldOverlays.toggleArea(pos, AREA_COLOR))
                .toggled(() -> WorldOverlays.isShowingArea(pos)));

        int y = top + 34;
        // Sections split the panel height below the 34-pixel header; at 250 high each gets (250 -
        // 40) / 4 = 52 pixels. render repeats this arithmetic, so both must change together.
        int sectionH = (panelH - 40) / SECTIONS.length;
        for (PyroType type : SECTIONS) {
            buildSection(type, left + 6, y, panelW - 12, sectionH);
            y += sectionH;
        }
    }

    private void buildSection(PyroType type, int x, int y, int w, int h) {
        int accent = color(type);
        // Evaluated once here: a section with no machines at layout time gets all its buttons
        // disabled until init runs again.
        boolean any = !machines(type).isEmpty();
        int by = y + 14;
        int bh = 15;

        // Botones para una línea: ENCENDER, APAGAR y 1/2/5/10 s
        List<NeonButton> buttons = new ArrayList<>();
        // Buttons start with x 0 and width 0 and are placed by the loop below; the ON button shows
        // as toggled while any machine of the section runs continuously.
        buttons.add(new NeonButton(0, by, 0, bh,
                () -> Component.translatable("dj_nightclub.gui.pyro_on"), () -> Theme.LIME,
                () -> send(type, ControllerPackets.Pyro.CONTINUOUS_ON, 0))
                .toggled(() -> machines(type).stream().anyMatch(PyroMachineBlockEntity::isContinuous)));
        buttons.add(new NeonButton(0, by, 0, bh, Component.translatable("dj_nightclub.gui.pyro_off"),
                Theme.RED, () -> send(type, ControllerPackets.Pyro.OFF, 0)));
        for (int s : SECONDS) {
            buttons.add(new NeonButton(0, by, 0, bh, Component.literal(s + " s"), accent,
                    () -> send(type, ControllerPackets.Pyro.PULSE, s * 20)));
        }
        int n = buttons.size();
        // Six buttons share the width with 3-pixel gaps; for w = 408, bw = (408 - 15) / 6 = 65,
        // and buttons start every 68 pixels.
        int bw = (w - (n - 1) * 3) / n;
        for (int i = 0; i < n; i++) {
            NeonButton b = buttons.get(i);
            b.setX(x + i * (bw + 3));
            b.setWidth(bw);
            b.active = any;
            addRenderableWidget(b);
        }
    }

    private void send(PyroType type, int op, int ticks) {
        // The packet carries the controller position and the type, with null meaning all types;
        // ticks is 0 for the on and off commands.
        ModNetwork.sendToServer(new ControllerPackets.Pyro(pos, type, op, ticks));
    }

    private static ResourceLocation icon(PyroType type) {
        // The texture name is the lowercase constant name under Locale.ROOT, so FLAME maps to
        // textures/gui/pyro_flame.png whatever the user's locale.
        return CylaLix.id("textures/gui/pyro_" + type.name().toLowerCase(Locale.ROOT) + ".png");
    }

    private void drawIcons(GuiGraphics g, PyroType type, int x, int y) {
        // The all-types section draws one icon per PyroType constant, 13 pixels apart.
        PyroType[] list = type == null ? PyroType.values() : new PyroType[]{type};
        for (int i = 0; i < list.length; i++) {
            g.blit(icon(list[i]), x + i * 13, y, 0.0F, 0.0F, 12, 12, 12, 12);
        }
    }

    static int color(PyroType type) {
        // Null, the all-types section, uses cyan; the switch has no default, so any new PyroType
        // constant needs a case here.
        if (type == null) return Theme.CYAN;
        return switch (type) {
            case SMOKE -> 0xFFB8C4D6;
            case FLAME -> Theme.ORANGE;
            case CONFETTI -> Theme.MAGENTA;
        };
    }

    @Override
    public void tick() {
        // Closes when there is no player, when the controller block entity at pos is gone, or when
        // the player is farther than the configured interaction distance (compared squared).
        if (minecraft == null || minecraft.player == null
                || !(minecraft.level.getBlockEntity(pos) instanceof PyroControllerBlockEntity)
                || minecraft.player.distanceToSqr(pos.getCenter()) > CylaLixConfig.interactDistanceSq()) {
            onClose();
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        Theme.panel(g, left, top, panelW, panelH);
        g.drawString(font, title, left + 8, top + 4, Theme.TEXT, false);
        Theme.glowLine(g, left + 1, top + 15, left + panelW - 1, Theme.ORANGE);

        int range = LightGroupService.range();
        // The area is shown as range * 2 + 1, so a range of 8 displays 17.
        g.drawString(font, Component.translatable("dj_nightclub.gui.controller_area",
                        range * 2 + 1, pos.getX(), pos.getY(), pos.getZ()),
                left + 8, top + 20, Theme.TEXT_DIM, false);

        int y = top + 34;
        int sectionH = (panelH - 40) / SECTIONS.length;
        long time = minecraft.level.getGameTime();
        for (PyroType type : SECTIONS) {
            List<PyroMachineBlockEntity> list = machines(type);
            // Counts the machines active at the current game time; the header shows "none" for an
            // empty list, and otherwise the total and active counts.
            long active = list.stream().filter(m -> m.isActive(time)).count();
            Theme.inset(g, left + 4, y - 2, panelW - 8, sectionH - 4);
            int accent = color(type);
            g.fill(left + 4, y - 2, left + 6, y - 2 + sectionH - 4, accent);
            Component head = Component.translatable(type == null
                            ? "dj_nightclub.gui.pyro_all" : type.translationKey())
                    .append(" ")
                    .append(list.isEmpty()
                            ? Component.translatable("dj_nightclub.gui.pyro_none")
                            : Component.translatable("dj_nightclub.gui.pyro_count",
                            list.size(), active));
            // The all-types row gets three icons (PyroType has exactly the three constants the
            // color switch covers) and other rows get one; the header text starts after them.
            int icons = (type == null ? 3 : 1);
            drawIcons(g, type, left + 10, y);
            g.drawString(font, head, left + 12 + icons * 13, y + 2,
                    list.isEmpty() ? Theme.TEXT_DIM : accent, false);
            y += sectionH;
        }
        // Widgets are drawn explicitly after the panel and section backgrounds so they paint on
        // top of them.
        for (Renderable r : renderables) {
            r.render(g, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while open, so machine activity and game time keep advancing.
        return false;
    }
}
