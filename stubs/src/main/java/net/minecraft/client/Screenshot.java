// Stand-in for Minecraft 1.21.1 (not the real game): no frame is ever rendered here, so a screenshot reports failure through the callback.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.File;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public final class Screenshot {
    private Screenshot() { }

    public static void grab(File gameDir, String name, RenderTarget target, Consumer<Component> messages) {
        messages.accept(Component.translatable("screenshot.failure", name + ": no rendered frame"));
    }
}
