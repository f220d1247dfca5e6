/*
 * Groups the packets sent from the light controller screen, the light remote and the pyrotechnics
 * controller, each a record that encodes its fields, decodes them back in the same order and acts
 * in handle. The handlers look up their block entity through PacketValidation.blockEntity and do
 * nothing when that Optional is empty; Renumber first checks the sender's held remote. Actions
 * reach lights or machines through LightGroupService, limited to LightGroupService.range() around
 * the controller position. Several handlers pass an extra number to the validation call, and the
 * value differs by packet. Results are reported to the sender, when there is one, as action-bar
 * messages.
 */
package com.cylalix.network;

import com.cylalix.block.entity.ColoredLightBlockEntity;
import com.cylalix.block.entity.LightControllerBlockEntity;
import com.cylalix.block.entity.PyroControllerBlockEntity;
import com.cylalix.block.entity.PyroMachineBlockEntity;
import com.cylalix.config.CylaLixConfig;
import com.cylalix.item.LightRemoteItem;
import com.cylalix.light.LightConfig;
import com.cylalix.light.LightGroupService;
import com.cylalix.light.LightType;
import com.cylalix.pyro.PyroType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Paquetes del controlador de luces y del controlador de pirotecnia. Las acciones se limitan
 * a las luces y maquinas dentro del area del controlador.
 */
public final class ControllerPackets {

    /**
     * Private constructor: the class only holds the nested records and the near helper.
     */
    private ControllerPackets() {
    }

    /** Asegura la numeracion de las luces del area de {@code controller}. */
    public record Refresh(BlockPos controller) implements ModPacket {
        @Override
        public void encode(FriendlyByteBuf buf) {
            buf.writeBlockPos(controller);
        }

        public static Refresh decode(FriendlyByteBuf buf) {
            return new Refresh(buf.readBlockPos());
        }

        @Override
        public void handle(PacketContext ctx) {
            // Validates the controller with the value 500, then has LightGroupService make sure
            // the lights around it are numbered; nothing is reported back to the player.
            PacketValidation.blockEntity(ctx, controller,
                    LightControllerBlockEntity.class, 500L).ifPresent(c ->
                    LightGroupService.ensureNumbers(c.getLevel(), controller));
        }
    }

    // --------------------------------------------------------------- por luz

    /** Aplicar una configuracion completa a una luz. */
    public record SetLight(BlockPos controller, BlockPos target, LightConfig config)
            implements ModPacket {
        @Override
        public void encode(FriendlyByteBuf buf) {
            buf.writeBlockPos(controller);
            buf.writeBlockPos(target);
            config.write(buf);
        }

        public static SetLight decode(FriendlyByteBuf buf) {
            // Java evaluates constructor arguments left to right, so controller, target and config
            // are read in the order encode wrote them.
            return new SetLight(buf.readBlockPos(), buf.readBlockPos(), LightConfig.read(buf));
        }

        @Override
        public void handle(PacketContext ctx) {
            // The target checks run in order: inside the controller's area, then loaded, then
            // actually a ColoredLightBlockEntity; any failure ignores the packet silently.
            PacketValidation.blockEntity(ctx, controller, LightControllerBlockEntity.class).ifPresent(c -> {
                if (!LightGroupService.inArea(controller, target, LightGroupService.range())) {
                    return;
                }
                // Targets in unloaded chunks are skipped, so the block entity lookup below only
                // runs on loaded positions.
                if (!c.getLevel().isLoaded(target)) {
                    return;
                }
                BlockEntity targetEntity = c.getLevel().getBlockEntity(target);
                if (targetEntity instanceof ColoredLightBlockEntity light) {
                    light.applyConfig(config);
                }
            });
        }
    }

    // ----------------------------------------------------------- predeterminado

    /**
     * Un predeterminado: configuracion por (tipo, numero). Se aplica sobre el area; las luces
     * que no esten en el no se tocan.
     */
    public record ApplyPreset(BlockPos controller, List<Entry> entries) implements ModPacket {

        /**
         * Upper bound on preset entries: encode writes at most this many and decode rejects any
         * larger count.
         */
        public static final int MAX_ENTRIES = 512;

        public record Entry(LightType type, int number, LightConfig config) {
        }

        @Override
        public void encode(FriendlyByteBuf buf) {
            buf.writeBlockPos(controller);
            // A longer list is cut to its first 512 entries, and the loop uses the same bound, so
            // the count written always matches the entries that follow it.
            buf.writeVarInt(Math.min(entries.size(), MAX_ENTRIES));
            for (int i = 0; i < Math.min(entries.size(), MAX_ENTRIES); i++) {
                Entry e = entries.get(i);
                buf.writeVarInt(e.type().ordinal());
                buf.writeVarInt(e.number());
                e.config().write(buf);
            }
        }

        public static ApplyPreset decode(FriendlyByteBuf buf) {
            BlockPos pos = buf.readBlockPos();
            int n = buf.readVarInt();
            // A negative or oversized count throws while decoding, before a list is allocated with
            // that size.
            if (n < 0 || n > MAX_ENTRIES) {
                throw new IllegalArgumentException("Predeterminado demasiado grande: " + n);
            }
            List<Entry> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                // Arguments are evaluated left to right, so type id, number and config are read in
                // wire order for each entry.
                list.add(new Entry(LightType.byId(buf.readVarInt()), buf.readVarInt(),
                        LightConfig.read(buf)));
            }
            return new ApplyPreset(pos, list);
        }

        @Override
        public void handle(PacketContext ctx) {
            PacketValidation.blockEntity(ctx, controller, LightControllerBlockEntity.class,
                    250L).ifPresent(c -> {
                // clave: tipo en los 32 bits altos, numero en los bajos
                Map<Long, LightConfig> byKey = new HashMap<>();
                for (Entry e : entries) {
                    // Type ordinal 2 with number 5 gives the key 0x0000000200000005; masking the
                    // number to 32 bits keeps a negative number from sign-extending into the type
                    // bits. With duplicate (type, number) pairs the later entry wins, because put
                    // replaces the earlier value.
                    byKey.put((long) e.type().ordinal() << 32 | (e.number() & 0xFFFFFFFFL),
                            e.config());
                }
                int count = 0;
                // Only lights found in the controller's area are considered, and the same key is
                // built from each light's type and number to find its entry.
                for (ColoredLightBlockEntity l : LightGroupService.findLights(
                        c.getLevel(), controller, LightGroupService.range())) {
                    LightConfig cfg = byKey.get(
                            (long) l.lightType().ordinal() << 32 | (l.getNumber() & 0xFFFFFFFFL));
                    // A light with no matching entry, or with a number of zero or below, keeps its
                    // current config; count tallies only the lights that were changed.
                    if (cfg == null || l.getNumber() <= 0) {
                        continue;
                    }
                    l.applyConfig(cfg);
                    count++;
                }
                // Without a sender the preset is still applied, but the count is not reported.
                ServerPlayer player = ctx.sender();
                if (player != null) {
                    player.displayClientMessage(Component.translatable(
                            "dj_nightclub.message.preset_applied", count), true);
                }
            });
        }
    }

    // ------------------------------------------------------------------ masivo

    /**
     * Operacion masiva sobre un tipo: 0 aplicar config a todo el tipo, 1 encender,
     * 2 apagar.
     */
    public record SetType(BlockPos controller, LightType lightType, int operation,
                          LightConfig config) implements ModPacket {

        /**
         * Operation codes on the wire; any other value still decodes and is ignored by handle.
         */
        public static final int APPLY = 0;
        public static final int ON = 1;
        public static final int OFF = 2;

        @Override
        public void encode(FriendlyByteBuf buf) {
            buf.writeBlockPos(controller);
            buf.writeVarInt(lightType.ordinal());
            buf.writeVarInt(operation);
            config.write(buf);
        }

        public static SetType decode(FriendlyByteBuf buf) {
            return new SetType(buf.readBlockPos(), LightType.byId(buf.readVarInt()),
                    buf.readVarInt(), LightConfig.read(buf));
        }

        @Override
        public void handle(PacketContext ctx) {
            // The extra validation value depends on the operation: 100 for APPLY, 250 for ON and
            // OFF.
            long cap = operation == APPLY ? 100L : 250L;
            PacketValidation.blockEntity(ctx, controller, LightControllerBlockEntity.class, cap).ifPresent(c -> {
                // APPLY pushes the packet's config to every light of the type in the area; ON and
                // OFF only switch those lights, and the config sent with them is not used.
                switch (operation) {
                    case APPLY -> LightGroupService.applyToType(c.getLevel(), controller,
                            lightType, config);
                    case ON -> LightGroupService.setTypeOn(c.getLevel(), controller,
                            lightType, true);
                    case OFF -> LightGroupService.setTypeOn(c.getLevel(), controller,
                            lightType, false);
                    default -> {
                    }
                }
            });
        }
    }

    // -------------------------------------------------------------- renumerar

    /**
     * Reasignar el numero de una luz desde el remote enlazado al controlador; si el numero
     * ya estaba en uso, se intercambia.
     */
    public record Renumber(BlockPos controller, BlockPos target, int number) implements ModPacket {

        @Override
        public void encode(FriendlyByteBuf buf) {
            buf.writeBlockPos(controller);
            buf.writeBlockPos(target);
            buf.writeVarInt(number);
        }

        public static Renumber decode(FriendlyByteBuf buf) {
            return new Renumber(buf.readBlockPos(), buf.readBlockPos(), buf.readVarInt());
        }

        @Override
        public void handle(PacketContext ctx) {
            // The sender must hold, in either hand, a remote linked to this controller before
            // anything else is checked; with no sender the packet is ignored.
            ServerPlayer player = ctx.sender();
            if (player == null || !holdsRemoteLinkedTo(player, controller)) {
                return;
            }
            // Here the validated position is the light, not the controller, so the controller is
            // checked separately: the target must lie in its area and a LightControllerBlockEntity
            // must stand at the controller position in the same level.
            PacketValidation.blockEntity(ctx, target, ColoredLightBlockEntity.class).ifPresent(light -> {
                if (!LightGroupService.inArea(controller, target, LightGroupService.range())) {
                    return;
                }
                if (!(light.getLevel().getBlockEntity(controller) instanceof LightControllerBlockEntity)) {
                    return;
                }
                // The old number is read before renumber so the swap message can show the light's
                // new number next to its previous one.
                int old = light.getNumber();
                ColoredLightBlockEntity swapped = LightGroupService.renumber(
                        light.getLevel(), controller, light, number);
                Component type = Component.translatable(light.lightType().translationKey());
                // A non-null result means another light already had the number and was swapped,
                // which selects the swapped message over the renumbered one.
                player.displayClientMessage(swapped != null
                        ? Component.translatable("dj_nightclub.remote.swapped", type,
                        light.getNumber(), old)
                        : Component.translatable("dj_nightclub.remote.renumbered", type,
                        light.getNumber()), true);
            });
        }

        /** Alguna mano del jugador tiene el remote enlazado a este controlador y dimension. */
        private static boolean holdsRemoteLinkedTo(ServerPlayer player, BlockPos controller) {
            // Checks the main hand and the off hand; a stack counts only if its link points at
            // this controller position and at the player's current dimension, so the same
            // coordinates in another dimension do not match.
            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack stack = player.getItemInHand(hand);
                if (stack.getItem() instanceof LightRemoteItem) {
                    Optional<LightRemoteItem.Link> link = LightRemoteItem.link(stack);
                    if (link.isPresent() && link.get().pos().equals(controller)
                            && link.get().dimension().equals(player.level().dimension().location())) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    // ------------------------------------------------------------------ pirotecnia

    /**
     * Disparo/corte de las maquinas de pirotecnia del area del controlador.
     * {@code pyroType} nulo = todas; {@code operation}: 0 pulso, 1 encender
     * continuo, 2 corte; {@code ticks} la duracion del pulso.
     */
    public record Pyro(BlockPos controller, PyroType pyroType, int operation, int ticks)
            implements ModPacket {

        /**
         * Operation codes; handle ignores any other value but still counts the matching machines.
         */
        public static final int PULSE = 0;
        public static final int CONTINUOUS_ON = 1;
        public static final int OFF = 2;

        /**
         * Longest pulse accepted: 20 * 60 = 1200 ticks.
         */
        private static final int MAX_TICKS = 20 * 60;

        @Override
        public void encode(FriendlyByteBuf buf) {
            buf.writeBlockPos(controller);
            // A null type is written as -1, and decode turns any negative id back into null, which
            // selects every machine type.
            buf.writeVarInt(pyroType == null ? -1 : pyroType.ordinal());
            buf.writeVarInt(operation);
            buf.writeVarInt(ticks);
        }

        public static Pyro decode(FriendlyByteBuf buf) {
            BlockPos pos = buf.readBlockPos();
            // The type id is read into t before the constructor call, then operation and ticks are
            // read in argument order.
            int t = buf.readVarInt();
            return new Pyro(pos, t < 0 ? null : PyroType.byId(t),
                    buf.readVarInt(), buf.readVarInt());
        }

        @Override
        public void handle(PacketContext ctx) {
            PacketValidation.blockEntity(ctx, controller, PyroControllerBlockEntity.class, 150L).ifPresent(c -> {
                List<PyroMachineBlockEntity> machines = LightGroupService.findInArea(
                        c.getLevel(), controller, LightGroupService.range(),
                        PyroMachineBlockEntity.class);
                int count = 0;
                // When a type is given, machines of another type are skipped; count covers each
                // machine that matched, whatever the operation.
                for (PyroMachineBlockEntity m : machines) {
                    if (pyroType != null && m.pyroType() != pyroType) {
                        continue;
                    }
                    count++;
                    switch (operation) {
                        // Pulse length is clamped to 1..MAX_TICKS: ticks 0 becomes 1 and 5000
                        // becomes 1200.
                        case PULSE -> m.activate(Math.max(1, Math.min(ticks, MAX_TICKS)));
                        case CONTINUOUS_ON -> m.setContinuous(true);
                        case OFF -> m.setContinuous(false);
                        default -> {
                        }
                    }
                }
                ServerPlayer player = ctx.sender();
                if (player != null) {
                    // The message names the chosen type, or uses the all-types key when pyroType
                    // is null.
                    player.displayClientMessage(Component.translatable(
                            "dj_nightclub.message.pyro_updated", count,
                            Component.translatable(pyroType == null ? "dj_nightclub.gui.pyro_all"
                                    : pyroType.translationKey())), true);
                }
            });
        }
    }

    /** Verifica que el jugador este cerca del bloque. */
    static boolean near(ServerPlayer player, BlockPos pos) {
        // Compares squared distances, so no square root is taken: the player's squared distance to
        // the block centre against the configured squared interaction distance.
        return player.distanceToSqr(Vec3.atCenterOf(pos))
                <= CylaLixConfig.interactDistanceSq();
    }
}
