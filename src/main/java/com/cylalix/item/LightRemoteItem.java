/*
 * Stores a link to a light controller (its block position and dimension) in an item stack's custom
 * data, and uses that link to open a renumbering screen for lights near the controller.
 * Shift-using the item on a controller writes the link on the server. Using it on a light reads
 * the link back, rejects a link from another dimension or a light outside the controller's cube,
 * and opens the screen on the client. The tooltip reads the same link to show the linked
 * coordinates.
 */
package com.cylalix.item;

import com.cylalix.block.LightControllerBlock;
import com.cylalix.block.entity.ColoredLightBlockEntity;
import com.cylalix.client.ClientScreens;
import com.cylalix.light.LightGroupService;
import com.cylalix.util.Sides;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * Mando a distancia: toca un controlador con Shift+Click derecho para vincularlo,
 * luego click derecho sobre una luz de su area para abrir la pantalla de renumerado.
 */
public class LightRemoteItem extends Item {

    /**
     * Custom-data keys: the position is stored as the packed long from BlockPos.asLong and the
     * dimension as its resource location string.
     */
    private static final String KEY_POS = "LinkedController";
    private static final String KEY_DIM = "LinkedDimension";

    public LightRemoteItem(Properties props) {
        super(props);
    }

    /** Controlador vinculado: posicion + dimension. */
    public record Link(BlockPos pos, ResourceLocation dimension) {}

    /**
     * Gives empty when the stack has no custom data, no position key, or a dimension string that
     * does not parse; otherwise it unpacks the long back into a BlockPos.
     */
    public static Optional<Link> link(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return Optional.empty();
        CompoundTag tag = data.copyTag();
        if (!tag.contains(KEY_POS)) return Optional.empty();
        ResourceLocation dim = ResourceLocation.tryParse(tag.getString(KEY_DIM));
        if (dim == null) return Optional.empty();
        return Optional.of(new Link(BlockPos.of(tag.getLong(KEY_POS)), dim));
    }

    /**
     * Replaces the whole custom-data tag with one holding only these two keys, so other custom
     * data on the stack is dropped; the glint override marks the stack as linked.
     */
    public static void setLink(ItemStack stack, BlockPos pos, ResourceLocation dimension) {
        CompoundTag tag = new CompoundTag();
        tag.putLong(KEY_POS, pos.asLong());
        tag.putString(KEY_DIM, dimension.toString());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        Player player = ctx.getPlayer();
        ItemStack stack = ctx.getItemInHand();

        // Shift+Click derecho sobre un controlador -> vincular.
        if (level.getBlockState(pos).getBlock() instanceof LightControllerBlock) {
            // Without Shift, the click on a controller returns PASS, so this item does not handle
            // the interaction.
            if (player != null && player.isShiftKeyDown()) {
                // The link is written and the sound and message are played only on the server; the
                // client just reports success.
                if (!level.isClientSide) {
                    setLink(stack, pos, level.dimension().location());
                    level.playSound(null, pos, SoundEvents.ENCHANTMENT_TABLE_USE,
                            SoundSource.PLAYERS, 0.8F, 1.4F);
                    player.displayClientMessage(Component.translatable(
                            "dj_nightclub.remote.linked", pos.getX(), pos.getY(), pos.getZ())
                            .withStyle(ChatFormatting.AQUA), true);
                }
                // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
                return InteractionResult.sidedSuccess(level.isClientSide);
            }
            return InteractionResult.PASS;
        }

        // Click derecho sobre una luz -> renumerar.
        if (level.getBlockEntity(pos) instanceof ColoredLightBlockEntity light) {
            Optional<Link> link = link(stack);
            // A link made in another dimension counts as no link, because the same position there
            // is a different block.
            if (link.isEmpty() || !link.get().dimension().equals(level.dimension().location())) {
                // Error messages are shown only on the client side, so each appears once.
                if (player != null && level.isClientSide) {
                    player.displayClientMessage(Component.translatable(
                            "dj_nightclub.remote.not_linked").withStyle(ChatFormatting.RED), true);
                }
                return InteractionResult.sidedSuccess(level.isClientSide);
            }
            BlockPos controller = link.get().pos();
            // With the controller at (0,64,0) and a range of 16, a light at (10,70,-16) is inside
            // the cube, but one at (17,64,0) is outside.
            if (!LightGroupService.inArea(controller, pos, LightGroupService.range())) {
                if (player != null && level.isClientSide) {
                    player.displayClientMessage(Component.translatable(
                            "dj_nightclub.remote.out_of_area").withStyle(ChatFormatting.RED), true);
                }
                return InteractionResult.sidedSuccess(level.isClientSide);
            }
            if (level.isClientSide) {
                // The screen opens only on the client, using the controller position taken from
                // the link and the clicked light.
                Sides.runOnClient(() -> () -> ClientScreens.openRenumber(controller, pos, light));
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        return InteractionResult.PASS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        // Without a valid link, the tooltip shows only the unlinked line.
        Optional<Link> link = link(stack);
        if (link.isPresent()) {
            BlockPos p = link.get().pos();
            tooltip.add(Component.translatable("dj_nightclub.remote.tooltip_linked",
                    p.getX(), p.getY(), p.getZ()).withStyle(ChatFormatting.AQUA));
            tooltip.add(Component.translatable("dj_nightclub.remote.tooltip_use")
                    .withStyle(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.translatable("dj_nightclub.remote.tooltip_unlinked")
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
