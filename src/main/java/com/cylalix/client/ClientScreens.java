package com.cylalix.client;

import com.cylalix.block.entity.ColoredLightBlockEntity;
import com.cylalix.block.entity.LightControllerBlockEntity;
import com.cylalix.client.gui.DJTableScreen;
import com.cylalix.client.gui.LightConfigScreen;
import com.cylalix.client.gui.LightControllerScreen;
import com.cylalix.client.gui.PyroControllerScreen;
import com.cylalix.client.gui.RenumberScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Abre as telas do mod. Só o cliente carrega esta classe; o código comum chega aqui por
 * {@link com.cylalix.util.Sides#runOnClient}.
 */
public final class ClientScreens {
    private ClientScreens() {}

    /** Tela de configuração da luz, se há uma luz colorida na posição. */
    public static void openLightConfig(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && mc.level.getBlockEntity(pos) instanceof ColoredLightBlockEntity light) {
            mc.setScreen(new LightConfigScreen(pos, light));
        }
    }

    public static void openRenumber(BlockPos controller, BlockPos target, ColoredLightBlockEntity light) {
        Minecraft.getInstance().setScreen(new RenumberScreen(controller, target, light));
    }

    /** Só abre quando há um controlador na posição (as posições podem vir sem verificar). */
    public static void openLightController(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && mc.level.getBlockEntity(pos) instanceof LightControllerBlockEntity c) {
            mc.setScreen(new LightControllerScreen(pos, c));
        }
    }

    public static void openPyroController(BlockPos pos) {
        Minecraft.getInstance().setScreen(new PyroControllerScreen(pos));
    }

    public static void openDJTable(BlockPos pos) {
        Minecraft.getInstance().setScreen(new DJTableScreen(pos));
    }
}
