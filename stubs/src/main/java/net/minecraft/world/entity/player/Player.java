// Stand-in for Minecraft 1.21.1 (not the real game): a player with inventory, hands, abilities and chat output
// (messages print one console line: "[chat] text", or "[to name] text" for a player other than the local one, plus
// " [click: value]" per click event).
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();

    /** The UUID is the offline-mode one for the name, so players of the same name share it. */
    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        gameProfile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        setUUID(gameProfile.getId());
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Component getName() { return Component.literal(gameProfile.getName()); }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public void onUpdateAbilities() {}
    public boolean isSpectator() { return false; }

    @Override protected float getEyeHeight() { return 1.62F; }

    public ItemStack getItemInHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand; }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.setItem(inventory.selected, stack);
        else inventory.offhand = stack;
    }

    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }

    public void displayClientMessage(Component message, boolean actionBar) { printChat(message); }
    public void sendSystemMessage(Component message) { printChat(message); }

    private void printChat(Component message) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        var local = mc == null ? null : mc.player;
        String to = local == null || local.getUUID().equals(getUUID()) ? "[chat] " : "[to " + gameProfile.getName() + "] ";
        StringBuilder line = new StringBuilder(to).append(message.getString());
        appendClicks(message, line);
        System.out.println(line);
    }

    private static void appendClicks(Component c, StringBuilder line) {
        ClickEvent click = c.getStyle().getClickEvent();
        if (click != null) line.append(" [click: ").append(click.getValue()).append(']');
        for (Component sibling : c.getSiblings()) appendClicks(sibling, line);
    }
}
