// Stand-in for Minecraft 1.21.1 (not the real game): asks before opening a link; "open" hands the URL to the platform (which here prints it, no browser).
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends ConfirmScreen {
    public ConfirmLinkScreen(Consumer<Boolean> callback, String url, boolean trusted) {
        super(callback, Component.translatable(trusted ? "chat.link.confirmTrusted" : "chat.link.confirm"),
                Component.literal(url), Component.translatable("chat.link.open"), CommonComponents.GUI_CANCEL);
    }

    /** Opens the question over lastScreen; either answer returns to lastScreen. */
    public static void confirmLinkNow(Screen lastScreen, String url, boolean trusted) {
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(new ConfirmLinkScreen(yes -> {
            if (yes) Util.getPlatform().openUri(url);
            mc.setScreen(lastScreen);
        }, url, trusted));
    }
}
