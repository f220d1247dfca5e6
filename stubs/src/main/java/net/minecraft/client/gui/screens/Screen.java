// Stand-in for Minecraft 1.21.1 (not the real game): a screen holding widgets; mouse, scroll, key and char events go to its children as the game's
// container handler does (clicked child gets focus and, for the left button, dragging; drags/keys/chars to the focused child).
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.network.chat.Component;

/**
 * Holds the widgets it draws and routes input to them: the child that takes a click gets focus,
 * and keys and characters go to the focused child.
 */
public abstract class Screen implements Renderable {
    protected final Component title;
    private final List<AbstractWidget> children = new ArrayList<>();
    protected final List<Renderable> renderables = new ArrayList<>();
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private boolean initialized;
    private AbstractWidget focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Sizes the screen and builds it (rebuilds it when it was shown before). */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        if (initialized) {
            rebuildWidgets();
        } else {
            init();
        }
        initialized = true;
    }

    protected void init() { }

    protected void rebuildWidgets() {
        clearWidgets();
        setFocused(null);
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected void removeWidget(AbstractWidget widget) {
        renderables.remove(widget);
        children.remove(widget);
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    public List<AbstractWidget> children() {
        return children;
    }

    public void tick() { }

    public void removed() { }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        for (Renderable r : renderables) r.render(g, mouseX, mouseY, partialTick);
    }

    /**
     * Draws nothing here, while the game draws a menu background behind the screen.
     */
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) { }

    protected void setInitialFocus(AbstractWidget widget) {
        setFocused(widget);
    }

    public void setFocused(AbstractWidget widget) {
        if (focused != null) focused.setFocused(false);
        if (widget != null) widget.setFocused(true);
        focused = widget;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    private AbstractWidget childAt(double mouseX, double mouseY) {
        for (AbstractWidget w : children) if (w.isMouseOver(mouseX, mouseY)) return w;
        return null;
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (AbstractWidget w : children) {
            if (w.mouseClicked(mouseX, mouseY, button)) {
                setFocused(w);
                if (button == 0) setDragging(true);
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && dragging) {
            setDragging(false);
            if (focused != null) return focused.mouseReleased(mouseX, mouseY, button);
        }
        AbstractWidget w = childAt(mouseX, mouseY);
        return w != null && w.mouseReleased(mouseX, mouseY, button);
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        AbstractWidget w = childAt(mouseX, mouseY);
        return w != null && w.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /** Escape closes the screen; other keys go to the focused child. */
    public boolean keyPressed(int key, int scan, int mods) {
        // Unlike the game, Escape always closes the screen with no shouldCloseOnEsc check, and Tab
        // and the arrow keys never move focus between children.
        if (key == 256) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(key, scan, mods);
    }

    public boolean charTyped(char c, int mods) {
        return focused != null && focused.charTyped(c, mods);
    }
}
