// Stand-in for Minecraft 1.21.1 (not the real game): a yes/no question; the answer goes to the callback (Escape answers no).
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Shows the title and the message, wrapped to the screen width, above a yes button and a no
 * button, and each button passes its answer to the callback.
 */
public class ConfirmScreen extends Screen {
    private final Consumer<Boolean> callback;
    private final Component message;
    private final Component yes;
    private final Component no;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message, Component yes, Component no) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yes = yes;
        this.no = no;
    }

    @Override
    protected void init() {
        int y = height / 6 + 96;
        addRenderableWidget(new Button(width / 2 - 155, y, 150, 20, yes, () -> callback.accept(true)));
        addRenderableWidget(new Button(width / 2 + 5, y, 150, 20, no, () -> callback.accept(false)));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title.getString(), width / 2, 70, 0xFFFFFFFF);
        int y = 90;
        for (var line : font.split(message, width - 50)) {
            g.drawString(font, line, width / 2 - 150, y, 0xFFFFFFFF, true);
            y += font.lineHeight;
        }
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (key == 256) {
            callback.accept(false);
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }
}
