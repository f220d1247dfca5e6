package com.cylalix.block;

import com.cylalix.block.entity.ColoredLightBlockEntity;
import com.cylalix.client.ClientScreens;
import com.cylalix.item.LightRemoteItem;
import com.cylalix.light.LightColors;
import com.cylalix.util.Sides;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** Comportamento compartilhado por blocos de luz. */
public final class LightBlockHelper {
    private LightBlockHelper() {}

    /** Nível de luz vanilla emitido pelo bloco. */
    public static final IntegerProperty LIGHT = BlockStateProperties.LEVEL;

    /** Emissão para a propriedade de estado atual de um bloco. */
    public static int lightEmission(BlockState state) {
        // getValue throws on a state without the property, so blocks without LIGHT report 0
        // instead.
        return state.hasProperty(LIGHT) ? state.getValue(LIGHT) : 0;
    }

    /** Grava o novo nível de luz no estado do bloco apenas se ele mudou. */
    public static void updateLightState(Level level, BlockPos pos, int lightLevel) {
        BlockState state = level.getBlockState(pos);
        // Only writes on a real change, because setBlock with UPDATE_ALL notifies neighbours and
        // resends the block to clients. States without LIGHT are left untouched.
        if (state.hasProperty(LIGHT) && state.getValue(LIGHT) != lightLevel) {
            level.setBlock(pos, state.setValue(LIGHT, lightLevel), Block.UPDATE_ALL);
        }
    }

    /**
     * Clique com item numa luz colorida: corante muda a cor e liga a luz; o controle remoto
     * ignora a interação padrão do bloco.
     */
    public static ItemInteractionResult useItemOn(ItemStack stack, Level level, BlockPos pos,
            Player player) {
        // O controle remoto trata o clique por conta própria.
        if (stack.getItem() instanceof LightRemoteItem) {
            // Lets the remote's own item use handle the click instead of the GUI or toggle below.
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        if (stack.getItem() instanceof DyeItem dye) {
            if (level.getBlockEntity(pos) instanceof ColoredLightBlockEntity light) {
                // Only the server mutates the entity. The client still returns success so the hand
                // swings.
                if (!level.isClientSide) {
                    light.setColor(LightColors.fromDye(dye.getDyeColor().getTextureDiffuseColor()));
                    light.setOn(true);
                    light.commit();
                    level.playSound(null, pos, SoundEvents.DYE_USE, SoundSource.BLOCKS, 1.0F, 1.0F);
                    // Creative players keep the dye.
                    if (!player.getAbilities().instabuild) {
                        stack.shrink(1);
                    }
                }
                return ItemInteractionResult.sidedSuccess(level.isClientSide);
            }
            // A dye on a block without a ColoredLightBlockEntity fails outright and is not
            // consumed.
            return ItemInteractionResult.FAIL;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /** Shift+uso alterna ligado/desligado; uso direto abre, no cliente, a GUI de configuração da luz. */
    public static InteractionResult useWithoutItem(Level level, BlockPos pos, Player player) {
        if (level.getBlockEntity(pos) instanceof ColoredLightBlockEntity light) {
            if (player.isShiftKeyDown()) {
                if (!level.isClientSide) {
                    light.setOn(!light.isOn());
                    light.commit();
                    level.playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS, 0.5F,
                            light.isOn() ? 1.2F : 0.8F);
                    player.displayClientMessage(
                            Component.translatable(light.isOn() ? "dj_nightclub.message.light_on"
                                    : "dj_nightclub.message.light_off"),
                            true);
                }
                return InteractionResult.sidedSuccess(level.isClientSide);
            }
            if (level.isClientSide) {
                // The inner lambda keeps ClientScreens unreferenced until runOnClient invokes it.
                Sides.runOnClient(() -> () -> ClientScreens.openLightConfig(pos));
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        return InteractionResult.PASS;
    }
}
