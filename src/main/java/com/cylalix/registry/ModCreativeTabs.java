/*
 * Registers a single creative tab with a translated title, the DJ table item as icon and a fixed
 * list of the mod's items. Both the icon and the item list are lambdas, so ModItems suppliers are
 * read only when the tab builds its contents, after items are registered. The wall torch has no
 * entry of its own, because the rgb_torch item places both torch forms.
 */
package com.cylalix.registry;

import com.cylalix.platform.Platform;
import com.cylalix.platform.Services;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;

public final class ModCreativeTabs {

    private ModCreativeTabs() {}

    /**
     * Must precede MAIN because MAIN calls register on it during static initialization.
     */
    public static final Platform.Registrar<CreativeModeTab> TABS =
            Services.platform().registrar(Registries.CREATIVE_MODE_TAB);

    /**
     * The icon supplier returns a fresh default stack from the DJ table item each time it is
     * called.
     */
    public static final Supplier<CreativeModeTab> MAIN = TABS.register("main",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.dj_nightclub"))
                    .icon(() -> ModItems.DJ_TABLE.get().getDefaultInstance())
                    .displayItems((params, output) -> {
                        // The order of accept calls is the order items appear in the tab; it does
                        // not follow ModItems field order (LIGHT_REMOTE comes before the pyro
                        // items here).
                        output.accept(ModItems.DJ_TABLE.get());
                        output.accept(ModItems.RGB_LAMP.get());
                        output.accept(ModItems.RGB_TORCH.get());
                        output.accept(ModItems.LIGHT_PANEL.get());
                        output.accept(ModItems.DISCO_SPOTLIGHT.get());
                        output.accept(ModItems.LIGHT_CONTROLLER.get());
                        output.accept(ModItems.LASER.get());
                        output.accept(ModItems.FLOOR_PAD.get());
                        output.accept(ModItems.DISCO_BALL.get());
                        // An item with no block behind it, listed with the lighting blocks it
                        // operates on.
                        output.accept(ModItems.LIGHT_REMOTE.get());
                        // pyro
                        output.accept(ModItems.PYRO_CONTROLLER.get());
                        output.accept(ModItems.SMOKE_MACHINE.get());
                        output.accept(ModItems.FLAME_MACHINE.get());
                        output.accept(ModItems.CONFETTI_MACHINE.get());
                        // speaker
                        output.accept(ModItems.SPEAKER.get());
                        // ingeniería de escenario
                        output.accept(ModItems.TRUSS.get());
                        // suelo de baile
                        output.accept(ModItems.DISCO_TILE.get());
                        // Each item is accepted once; accepting the same item twice would show it
                        // twice in the tab.
                        output.accept(ModItems.DISCO_TILE_CHECKER.get());
                        // acústica
                        output.accept(ModItems.ACOUSTIC_PANEL.get());
                        // led: no colocable, va al final
                        output.accept(ModItems.RGB_LED.get());
                    })
                    .build());
}
