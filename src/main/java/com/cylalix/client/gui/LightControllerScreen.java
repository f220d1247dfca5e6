/*
 * Runs the light controller screen. The general page sends ambient modes, all-on/all-off and saved
 * presets to the server, and each type tab pairs a list of the area's lights of that type with a
 * LightEditor. Lights come from the client-tracked set, filtered by level, type and controller
 * area. Edits are applied locally at once and sent by flush at most once per interval, either for
 * the whole type or for the selected light. Changing tab or selection forces a flush, drops the
 * editor and rebuilds every widget, after which init builds the page for the current tab.
 */
package com.cylalix.client.gui;

import com.cylalix.block.entity.ClientTrackedBlockEntities;
import com.cylalix.block.entity.ColoredLightBlockEntity;
import com.cylalix.block.entity.LightControllerBlockEntity;
import com.cylalix.client.gui.widget.IconTabButton;
import com.cylalix.client.gui.widget.LightListWidget;
import com.cylalix.client.gui.widget.NeonButton;
import com.cylalix.client.render.WorldOverlays;
import com.cylalix.config.CylaLixConfig;
import com.cylalix.light.AmbientMode;
import com.cylalix.light.ColorMode;
import com.cylalix.light.LightConfig;
import com.cylalix.light.LightGroupService;
import com.cylalix.light.LightType;
import com.cylalix.light.MovePattern;
import com.cylalix.light.MovementMode;
import com.cylalix.network.ControllerPackets;
import com.cylalix.network.LightGroupPacket;
import com.cylalix.network.ModNetwork;
import com.cylalix.registry.ModItems;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Screen of the light controller. A general page offers ambient modes, power switches, presets
 * and an area summary; one tab per light type (with counts) lists the lights in the controller's
 * area on the left and a live {@link LightEditor} on the right.
 */
public class LightControllerScreen extends Screen {

    /**
     * Minimum gap in milliseconds between two config packets sent by flush.
     */
    private static final long SEND_INTERVAL_MS = 120;

    /** Tint of the area box drawn into the world. */
    public static final int AREA_COLOR = 0x30FF60;

    private final BlockPos pos;
    /** Selected type tab, or null for the general/global page. */
    private LightType tab;
    /** Selected light, or null = apply edits to the whole tab. */
    private BlockPos selected;
    /**
     * Null on the general page and between a tab or selection change and the next buildTypeTab;
     * flush and render check for it.
     */
    private LightEditor editor;

    private boolean dirty;
    private long lastSent;

    private int left;
    private int top;
    private int panelW;
    private int panelH;

    /**
     * Drives which ambient button shows as toggled; seeded from the controller and set to null
     * after a preset is applied, so no mode looks active.
     */
    private AmbientMode lastAmbient;

    private EditBox presetName;
    private Component presetStatus = Component.empty();
    /** Preset-list page and rows per page. */
    private int presetPage;
    private static final int PRESET_ROWS = 4;

    public LightControllerScreen(BlockPos pos, LightControllerBlockEntity controller) {
        super(Component.translatable("block.dj_nightclub.light_controller"));
        this.pos = pos.immutable();
        this.lastAmbient = controller.getAmbient();
    }

    /** Placed lights {@linkplain LightGroupService in controller range}, numbered-first order. */
    private List<ColoredLightBlockEntity> lightsOf(LightType type) {
        List<ColoredLightBlockEntity> out = new ArrayList<>();
        // Returns an empty list until the screen has a client world.
        if (minecraft == null || minecraft.level == null) return out;
        int range = LightGroupService.range();
        // Every call scans the whole tracked set; init and render call this once or more per type.
        for (ColoredLightBlockEntity l : ClientTrackedBlockEntities.lights()) {
            if (!l.isRemoved() && l.getLevel() == minecraft.level && l.lightType() == type
                    && LightGroupService.inArea(pos, l.getBlockPos(), range)) {
                out.add(l);
            }
        }
        // Lights with a number of zero or less get Integer.MAX_VALUE and so come after every
        // numbered light, and the packed position breaks ties so the order stays stable between
        // frames; e.g. numbers 3, 0, 1 sort as 1, 3, 0.
        out.sort(Comparator
                .comparingInt((ColoredLightBlockEntity l) ->
                        l.getNumber() <= 0 ? Integer.MAX_VALUE : l.getNumber())
                .thenComparingLong(l -> l.getBlockPos().asLong()));
        return out;
    }

    private ColoredLightBlockEntity selectedLight() {
        // Null when nothing is selected or the selected block is no longer a colored light; render
        // then labels the tab as editing all lights.
        if (selected == null || minecraft == null || minecraft.level == null) return null;
        return minecraft.level.getBlockEntity(selected) instanceof ColoredLightBlockEntity l ? l : null;
    }

    @Override
    protected void init() {
        // Ask the server to re-sync the controller's area.
        ModNetwork.sendToServer(new ControllerPackets.Refresh(pos));

        // Panel is capped at 480 by 262 and leaves 4 pixels on each side of a smaller window.
        panelW = Math.min(width - 8, 480);
        panelH = Math.min(height - 8, 262);
        left = (width - panelW) / 2;
        top = (height - panelH) / 2;

        // ---- header row ------------------------------------------------------
        addRenderableWidget(new NeonButton(left + panelW - 14, top + 3, 11, 11,
                Component.literal("×"), 0xFFFF4050, this::onClose));
        // Label, colour and toggled state come from suppliers, so the button follows WorldOverlays
        // each frame without a rebuild.
        addRenderableWidget(new NeonButton(left + panelW - 92, top + 2, 74, 12,
                () -> Component.translatable(
                        WorldOverlays.isShowingArea(pos)
                                ? "dj_nightclub.gui.hide_area" : "dj_nightclub.gui.show_area"),
                () -> 0xFF30FF60,
                () -> WorldOverlays.toggleArea(pos, AREA_COLOR))
                .toggled(() -> WorldOverlays.isShowingArea(pos))
                .tooltip(Component.translatable("dj_nightclub.gui.show_area.tooltip")));

        // ---- type tabs: General + one per light type ---------------------------
        // Every type always gets a tab, disabled when the area has no lights of it. Each tab
        // shows its icon + light count.
        LightType[] types = LightType.values();
        // One slot more than the number of types, for the General tab.
        int n = types.length + 1;
        // The panel minus 4-pixel borders and 2-pixel gaps is split evenly; e.g. 480 wide with
        // seven types gives (480 - 8 - 14) / 8 = 57.
        int tw = (panelW - 8 - (n - 1) * 2) / n;
        int ty = top + 18;
        addRenderableWidget(new NeonButton(left + 4, ty, tw, 18,
                Component.translatable("dj_nightclub.gui.tab.general"), 0xFFFF28C8,
                () -> switchTab(null)).toggled(() -> tab == null));
        for (int i = 0; i < types.length; i++) {
            LightType t = types[i];
            int count = lightsOf(t).size();
            NeonButton b = new IconTabButton(
                            left + 4 + (i + 1) * (tw + 2), ty, tw, 18, iconFor(t), count, 0xFF00E5FF,
                            () -> switchTab(t))
                    .toggled(() -> tab == t);
            boolean any = !lightsOf(t).isEmpty();
            // A type with no lights in the area gets an inactive tab, so clicking cannot switch to
            // it.
            b.active = any;
            Component name = Component.translatable(t.translationKey() + ".plural");
            b.tooltip(any
                    ? name.copy().append(": ").append(Component.translatable(
                            "dj_nightclub.gui.type_count", count))
                    : Component.translatable("dj_nightclub.gui.type_none", name));
            addRenderableWidget(b);
        }

        // Page content starts below the tab row and the area line that render draws at top + 39.
        int cy = top + 50;
        if (tab == null) {
            buildGeneral(cy);
        } else {
            buildTypeTab(cy);
        }
    }

    /** Select a type tab exactly as clicking its widget would (GUI automation / tests). */
    public void selectTabForTest(LightType t) {
        switchTab(t);
    }

    private static ItemStack iconFor(LightType t) {
        // The switch expression has to cover every light type, so adding a type without an icon
        // here fails to compile.
        return new ItemStack(switch (t) {
            case SPOTLIGHT -> ModItems.DISCO_SPOTLIGHT.get();
            case LASER -> ModItems.LASER.get();
            case LAMP -> ModItems.RGB_LAMP.get();
            case TORCH -> ModItems.RGB_TORCH.get();
            case PANEL -> ModItems.LIGHT_PANEL.get();
            case FLOOR_PAD -> ModItems.FLOOR_PAD.get();
            case DISCO_BALL -> ModItems.DISCO_BALL.get();
        });
    }

    private void switchTab(LightType t) {
        // Clicking the active tab again keeps the current selection and editor.
        if (tab == t) return;
        // Forced before tab or selection change, because afterwards flush would send to the new
        // tab or light and the pending edit would be sent to the wrong target.
        flush(true);
        tab = t;
        selected = null;
        // Cleared so that the init run by rebuildWidgets builds a fresh editor seeded from the new
        // tab.
        editor = null;
        rebuildWidgets();
    }

    private void select(BlockPos p) {
        // Same forced flush as a tab change, then a rebuild whose editor is seeded from the newly
        // selected light.
        flush(true);
        selected = p;
        editor = null;
        rebuildWidgets();
    }

    // ---- General tab: ambient presets, power, area summary ----------------

    private void buildGeneral(int y) {
        int x = left + 8;
        int w = panelW - 16;
        // CUSTOM has no button; it is used only by the power operations below.
        AmbientMode[] modes = {AmbientMode.RELAXED, AmbientMode.DISCO, AmbientMode.RAVE,
                AmbientMode.RAVE_MUSIC};
        // Four equal buttons separated by 4-pixel gaps.
        int bw = (w - (modes.length - 1) * 4) / modes.length;
        for (int i = 0; i < modes.length; i++) {
            AmbientMode m = modes[i];
            addRenderableWidget(new NeonButton(x + i * (bw + 4), y, bw, 18,
                    Component.translatable(m.translationKey()), ambientColor(m), () -> {
                lastAmbient = m;
                // Every general-page packet carries FILLER as its config; only the operation and
                // mode differ.
                ModNetwork.sendToServer(new LightGroupPacket(pos,
                        LightGroupPacket.Operation.APPLY, m, FILLER));
            }).toggled(() -> lastAmbient == m));
        }
        // Two half-width buttons with a 4-pixel gap between them.
        int hw = (w - 4) / 2;
        addRenderableWidget(new NeonButton(x, y + 24, hw, 16,
                Component.translatable("dj_nightclub.gui.all_on"), 0xFF7CFF50,
                () -> ModNetwork.sendToServer(new LightGroupPacket(pos,
                        LightGroupPacket.Operation.ALL_ON, AmbientMode.CUSTOM, FILLER))));
        addRenderableWidget(new NeonButton(x + hw + 4, y + 24, hw, 16,
                Component.translatable("dj_nightclub.gui.all_off"), 0xFFFF4050,
                () -> ModNetwork.sendToServer(new LightGroupPacket(pos,
                        LightGroupPacket.Operation.ALL_OFF, AmbientMode.CUSTOM, FILLER))));
        buildPresets(x, y + 56, w);
    }

    /** Save the area's current light setups as presets and re-apply them later via the server. */
    private void buildPresets(int x, int y, int w) {
        // Called on every rebuild, before the list is read.
        LightPresets.refresh();
        presetName = new EditBox(font, x + 1, y + 1,
                w - 2 - 84, 14, Component.translatable("dj_nightclub.gui.preset_name"));
        presetName.setMaxLength(LightPresets.MAX_NAME);
        presetName.setHint(Component.translatable("dj_nightclub.gui.preset_name")
                .withStyle(ChatFormatting.DARK_GRAY));
        addRenderableWidget(presetName);
        addRenderableWidget(new NeonButton(x + w - 80, y, 80, 16,
                Component.translatable("dj_nightclub.gui.preset_save"), 0xFF7CFF50, this::savePreset)
                .tooltip(Component.translatable("dj_nightclub.gui.preset_save.tooltip")));

        List<LightPresets.Preset> list = LightPresets.all();
        // Ceiling division with at least one page; e.g. 9 presets give (9 + 3) / 4 = 3 pages, and
        // 0 presets give 1.
        int pages = Math.max(1, (list.size() + PRESET_ROWS - 1) / PRESET_ROWS);
        // Pulls the page back when deletions shrink the list; e.g. deleting the ninth preset while
        // on the third page leaves 2 pages and page index 1.
        presetPage = Math.min(presetPage, pages - 1);
        int ry = y + 20;
        for (int i = 0; i < PRESET_ROWS; i++) {
            // Rows show only the current page's slice of the list and stop early on the last,
            // partly filled page.
            int idx = presetPage * PRESET_ROWS + i;
            if (idx >= list.size()) break;
            LightPresets.Preset p = list.get(idx);
            addRenderableWidget(new NeonButton(x, ry, w - 20, 13,
                    Component.literal(p.name() + "  ").append(Component.translatable(
                            "dj_nightclub.gui.preset_lights", p.entries().size())
                            .withStyle(ChatFormatting.GRAY)), 0xFF00E5FF,
                    () -> applyPreset(p))
                    .tooltip(Component.translatable("dj_nightclub.gui.preset_apply.tooltip")));
            addRenderableWidget(new NeonButton(x + w - 17, ry, 17, 13,
                    Component.literal("✕"), 0xFFFF4050, () -> {
                        LightPresets.delete(p.name());
                        presetStatus = Component.translatable("dj_nightclub.gui.preset_deleted", p.name());
                        // Rebuild drops the deleted row and re-clamps the page.
                        rebuildWidgets();
                    })
                    .tooltip(Component.translatable("dj_nightclub.gui.preset_delete")));
            ry += 15;
        }
        if (pages > 1) {
            int py = y + 20 + PRESET_ROWS * 15;
            addRenderableWidget(new NeonButton(x, py, 20, 12, Component.literal("◀"), 0xFF8A93A6,
                    () -> { presetPage = Math.floorMod(presetPage - 1, pages); rebuildWidgets(); }));
            addRenderableWidget(new NeonButton(x + 24, py, 20, 12, Component.literal("▶"), 0xFF8A93A6,
                    () -> { presetPage = (presetPage + 1) % pages; rebuildWidgets(); }));
        }
    }

    private void savePreset() {
        // A blank name falls back to a numbered default from the preset count, e.g. with two
        // presets the new one gets 3.
        String name = presetName == null ? "" : presetName.getValue().strip();
        if (name.isEmpty()) {
            name = Component.translatable("dj_nightclub.gui.preset_default_name",
                    LightPresets.all().size() + 1).getString();
        }
        List<ColoredLightBlockEntity> lights = new ArrayList<>();
        // Collects every type's lights in the area, each type in lightsOf order.
        for (LightType t : LightType.values()) lights.addAll(lightsOf(t));
        LightPresets.Preset p;
        try {
            p = LightPresets.save(name, lights);
        } catch (IOException e) {
            presetStatus = Component.translatable("dj_nightclub.library.err.io", e.getMessage());
            return;
        }
        presetStatus = Component.translatable("dj_nightclub.gui.preset_saved", p.name(), p.entries().size());
        // Returns to the first page after a save.
        presetPage = 0;
        rebuildWidgets();
    }

    private void applyPreset(LightPresets.Preset p) {
        // Sends the preset's stored entries for this controller to the server.
        ModNetwork.sendToServer(new ControllerPackets.ApplyPreset(pos, p.entries()));
        lastAmbient = null; // a preset isn't an ambient mode
        presetStatus = Component.translatable("dj_nightclub.gui.preset_applying", p.name());
    }

    /** Save the current setup under {@code name} exactly as clicking Save would (GUI automation). */
    public void savePresetForTest(String name) {
        if (presetName != null) presetName.setValue(name);
        savePreset();
    }

    /** Apply a preset by name exactly as clicking its row would (GUI automation). */
    public void applyPresetForTest(String name) {
        LightPresets.all().stream().filter(p -> p.name().equals(name)).findFirst()
                .ifPresent(this::applyPreset);
    }

    /** Config sent along with group operations from the general page. */
    private static final LightConfig FILLER = new LightConfig(true, 0xFF20C8, 80,
            ColorMode.CYCLE, 1f,
            MovementMode.AUTO,
            MovePattern.CIRCLE, 0f, 30f, 8f);

    // ---- Type tab: list + editor -------------------------------------------

    private void buildTypeTab(int y) {
        List<ColoredLightBlockEntity> list = lightsOf(tab);
        // If a tab's lights have all gone, only the tab bar is shown and the editor stays null, so
        // flush sends nothing.
        if (list.isEmpty()) return;
        int listW = 118;
        // The list runs from y down to 6 pixels above the panel's bottom edge.
        int h = top + panelH - 6 - y;
        // Suppliers let the list follow lightsOf and the selection each frame; a click on a row
        // goes through select.
        addRenderableWidget(new LightListWidget(left + 4, y, listW, h,
                () -> lightsOf(tab), () -> selected, this::select));

        ColoredLightBlockEntity source = selectedLight();
        // A selection that no longer resolves to a light is dropped, which returns to whole-tab
        // editing, and the editor starts from the first light in list order.
        if (source == null) {
            selected = null;
            source = list.get(0); // editor seeds from the first light
        }
        editor = new LightEditor(LightConfig.of(source), this::onEdit);
        editor.build(w -> addRenderableWidget(w),
                left + listW + 10, y + 14, panelW - listW - 16, tab);
    }

    static int ambientColor(AmbientMode m) {
        return switch (m) {
            case RELAXED -> 0xFF00E5FF;
            case DISCO -> 0xFFFF28C8;
            case RAVE -> 0xFFFF9A1E;
            case RAVE_MUSIC -> 0xFFFF4050;
            case CUSTOM -> 0xFF7CFF50;
        };
    }

    // ---- Config sync --------------------------------------------------------

    private void onEdit() {
        dirty = true;
        LightConfig cfg = editor.toConfig();
        // With no selection the edit goes to every light of the tab, matching the SetType packet
        // flush sends; otherwise it goes only to the selected light.
        if (selected == null) {
            // Optimistic local apply to every light of the tab.
            for (ColoredLightBlockEntity l : lightsOf(tab)) cfg.applyTo(l);
        } else {
            ColoredLightBlockEntity l = selectedLight();
            if (l != null) cfg.applyTo(l);
        }
    }

    private void flush(boolean force) {
        // On the general page or without an editor nothing is sent, and dirty stays set.
        if (!dirty || editor == null || tab == null) return;
        long now = System.currentTimeMillis();
        if (!force && now - lastSent < SEND_INTERVAL_MS) return;
        LightConfig cfg = editor.toConfig();
        if (selected == null) {
            // Whole-tab edits go as SetType with 0 as its third argument; a selected light gets
            // SetLight with its position.
            ModNetwork.sendToServer(new ControllerPackets.SetType(pos, tab, 0, cfg));
        } else {
            ModNetwork.sendToServer(new ControllerPackets.SetLight(pos, selected, cfg));
        }
        dirty = false;
        lastSent = now;
    }

    @Override
    public void tick() {
        // Closes when the block at pos is no longer a controller or the player's squared distance
        // to its centre exceeds the configured limit.
        if (minecraft == null || minecraft.player == null
                || !(minecraft.level.getBlockEntity(pos) instanceof LightControllerBlockEntity)
                || minecraft.player.distanceToSqr(pos.getCenter())
                        > CylaLixConfig.interactDistanceSq()) {
            onClose();
            return;
        }
        flush(false);
    }

    @Override
    public void removed() {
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
        g.drawString(font, title, left + 8, top + 4, 0xFFE8ECF4, false);
        Theme.glowLine(g, left + 1, top + 15, left + panelW - 1, 0xFFFF28C8);

        // Live area line under the tab bar.
        int range = LightGroupService.range();
        // Area edge length is range * 2 + 1 blocks, e.g. a range of 8 gives 17.
        g.drawString(font, Component.translatable("dj_nightclub.gui.controller_area",
                        range * 2 + 1, pos.getX(), pos.getY(), pos.getZ()),
                left + 8, top + 39, 0xFF8A93A6, false);

        if (tab == null) {
            renderGeneral(g);
        } else {
            ColoredLightBlockEntity l = selectedLight();
            Component head = l == null
                    ? Component.translatable("dj_nightclub.gui.editing_all",
                            Component.translatable(tab.translationKey() + ".plural"))
                    : Component.translatable("dj_nightclub.gui.editing_one",
                            Component.translatable(tab.translationKey()), l.getNumber());
            // x of left + 128 is the list width of 118 plus 10, lining the header up with the
            // editor column.
            g.drawString(font, head, left + 128, top + 51,
                    l == null ? 0xFFFF28C8 : 0xFF00E5FF, false);
            if (editor != null) editor.renderPreview(g);
        }

        for (Renderable r : renderables) {
            r.render(g, mouseX, mouseY, partialTick);
        }
    }

    private void renderGeneral(GuiGraphics g) {
        int x = left + 8;
        g.drawString(font, Component.translatable("dj_nightclub.gui.presets_title"),
                x, top + 50 + 45, 0xFFE8ECF4, false);
        int px = x + font.width(Component.translatable("dj_nightclub.gui.presets_title")) + 6;
        g.drawString(font, font.plainSubstrByWidth(presetStatus.getString(), panelW - 16 - (px - x)),
                px, top + 50 + 45, 0xFF7CFF50, false);
        // Bottom of the preset block: the block starts at top + 106, rows start 20 lower, four
        // rows of 15, plus 14 for the pager when there are more than four presets, e.g. top + 200
        // with a pager.
        int listEnd = top + 50 + 56 + 20 + PRESET_ROWS * 15 + (LightPresets.all().size() > PRESET_ROWS ? 14 : 0);
        if (LightPresets.all().isEmpty()) {
            g.drawString(font, Component.translatable("dj_nightclub.gui.presets_empty"),
                    x, top + 50 + 56 + 22, 0xFF8A93A6, false);
            // With no presets the block ends just below the empty message.
            listEnd = top + 50 + 56 + 34;
        }
        // Area summary counts below the preset block.
        int y = listEnd + 2;
        g.drawString(font, Component.translatable("dj_nightclub.gui.area_summary"),
                x, y, 0xFFE8ECF4, false);
        y += 12;
        int col = 0;
        for (LightType t : LightType.values()) {
            int n = lightsOf(t).size();
            // Two columns of half the panel width each, with a new row every 11 pixels.
            int cx = x + (col % 2) * ((panelW - 16) / 2);
            int cyy = y + (col / 2) * 11;
            // Stops once a row would fall within 12 pixels of the panel's bottom edge, leaving the
            // remaining types undrawn.
            if (cyy > top + panelH - 12) break;
            g.drawString(font, Component.translatable(t.translationKey() + ".plural").getString()
                            + ": " + n, cx, cyy, n > 0 ? 0xFF00E5FF : 0xFF8A93A6, false);
            col++;
        }
        // (col + 1) / 2 rounds up to the rows drawn, e.g. 7 types give 4 rows, so y moves 44
        // pixels plus a 6-pixel gap.
        y += ((col + 1) / 2) * 11 + 6;
        for (FormattedCharSequence line : font.split(
                Component.translatable("dj_nightclub.gui.controller_help"), panelW - 16)) {
            // Help text is wrapped to the panel width and cut off when it runs out of room.
            if (y > top + panelH - 10) break;
            g.drawString(font, line, x, y, 0xFF8A93A6, false);
            y += 10;
        }
    }
}
