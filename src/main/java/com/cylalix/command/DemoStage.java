package com.cylalix.command;

import com.cylalix.block.DJTableBlock;
import com.cylalix.block.DiscoSpotlightBlock;
import com.cylalix.block.LaserBlock;
import com.cylalix.block.LightControllerBlock;
import com.cylalix.block.LightPanelBlock;
import com.cylalix.block.PyroControllerBlock;
import com.cylalix.block.PyroMachineBlock;
import com.cylalix.block.SpeakerBlock;
import com.cylalix.block.entity.ColoredLightBlockEntity;
import com.cylalix.block.entity.DiscoSpotlightBlockEntity;
import com.cylalix.block.entity.LaserBlockEntity;
import com.cylalix.light.ColorMode;
import com.cylalix.light.LightGroupService;
import com.cylalix.light.MovePattern;
import com.cylalix.light.MovementMode;
import com.cylalix.registry.ModBlocks;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Construye una sala de demostracion (cabina + pista) que muestra los
 * efectos del mod: movimiento automatico (barrido, ola, ochos, circulo),
 * color ciclico y numeracion de focos. La usa el comando
 * {@code /dj-nightclub demo} y la autocarga opcional de singleplayer.
 */
public final class DemoStage {

    /**
     * The walls sit at ±HALF, so the room is 15×15 blocks with a 13×13 interior.
     */
    public static final int HALF = 7;
    /**
     * The ceiling is at y = HEIGHT and the floor at y = -1, which leaves 7 rows of air
     * (0..HEIGHT-1).
     */
    public static final int HEIGHT = 7;

    private DemoStage() {
    }

    /** Construye la sala con el centro de pista en {@code center}; devuelve la cabina. */
    public static BlockPos build(ServerLevel level, BlockPos center) {
        BlockState wall = Blocks.WHITE_CONCRETE.defaultBlockState();
        BlockState floor = Blocks.SMOOTH_QUARTZ.defaultBlockState();

        // Caja de la sala: suelo, paredes y techo; el interior queda vacio.
        for (int x = -HALF; x <= HALF; x++) {
            for (int z = -HALF; z <= HALF; z++) {
                for (int y = -1; y <= HEIGHT; y++) {
                    BlockPos pos = center.offset(x, y, z);
                    boolean border = y == -1 || y == HEIGHT || Math.abs(x) == HALF || Math.abs(z) == HALF;
                    // This sets 15×15×9 = 2025 blocks. UPDATE_CLIENTS sends them to clients
                    // without neighbour updates; the blocks placed later use UPDATE_ALL.
                    level.setBlock(pos, border ? (y == -1 ? floor : wall) : Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }

        // Cabina: tornamesa mirando a la pista + controlador de focos.
        BlockPos table = center.offset(0, 0, -4);
        // The table is 4 blocks north of centre and faces south, toward the floor where
        // placePlayer puts the player.
        level.setBlock(table, ModBlocks.DJ_TABLE.get().defaultBlockState()
                .setValue(DJTableBlock.FACING, Direction.SOUTH), Block.UPDATE_ALL);
        level.setBlock(table.east(2), ModBlocks.LIGHT_CONTROLLER.get().defaultBlockState()
                .setValue(LightControllerBlock.FACING, Direction.SOUTH), Block.UPDATE_ALL);

        // Lamparas de color fijo, antorchas de pared, antorcha junto a la
        // cabina y un panel en el techo.
        lamp(level, center.offset(-(HALF - 2), 0, -(HALF - 2)), 0xFF2020);
        // The lamps sit two blocks in from each wall, at (±5, 0, ±5).
        lamp(level, center.offset(HALF - 2, 0, -(HALF - 2)), 0x20FF40);
        lamp(level, center.offset(-(HALF - 2), 0, HALF - 2), 0x2050FF);
        lamp(level, center.offset(HALF - 2, 0, HALF - 2), 0xA020FF);
        // The torches are at x = ±6, the air column next to each side wall, facing away from the
        // wall they hang on.
        wallTorch(level, center.offset(-(HALF - 1), 2, 0), Direction.EAST, 0x00E5FF); // cian
        wallTorch(level, center.offset(HALF - 1, 2, 0), Direction.WEST, 0xFF8010);     // naranja
        torch(level, table.west(2), 0xFF20C8);                                         // rosa
        // The panel is one block under the ceiling (y 6) and faces down onto the floor.
        BlockPos panel = center.offset(0, HEIGHT - 1, 1);
        level.setBlock(panel, ModBlocks.LIGHT_PANEL.get().defaultBlockState()
                .setValue(LightPanelBlock.FACING, Direction.DOWN), Block.UPDATE_ALL);
        configure(level, panel, 0xFFD020, 60, ColorMode.FIXED); // panel tenue

        // Focos moviles: dos colgados del techo y dos en el suelo, con los 4 patrones.
        int ring = HEIGHT - 1;
        spot(level, center.offset(-3, ring, -2), true, 0xFF20C8, MovePattern.CIRCLE);
        spot(level, center.offset(3, ring, -2), true, 0x00E5FF, MovePattern.FIGURE_EIGHT);
        spot(level, center.offset(-3, 0, 2), false, 0x20FF40, MovePattern.SWEEP);
        spot(level, center.offset(3, 0, 2), false, 0x2050FF, MovePattern.WAVE);
        // Dos focos de pared fijos orientados a la pista.
        wallSpot(level, center.offset(-(HALF - 1), 4, HALF - 4), Direction.EAST, 0xFF8010);   // izquierda -> pista (+X)
        wallSpot(level, center.offset(HALF - 1, 4, HALF - 4), Direction.WEST, 0xA020FF);      // derecha -> pista (-X)

        // Paneles acusticos en toda la pared del fondo.
        for (int x = -HALF; x <= HALF; x++) {
            for (int y = 0; y < HEIGHT; y++) {
                set(level, center.offset(x, y, -HALF), ModBlocks.ACOUSTIC_PANEL.get().defaultBlockState());
            }
        }

        // Piso de discoteca: baldosas a cuadros.
        for (int x = -HALF + 1; x < HALF; x++) {
            for (int z = -HALF + 1; z < HALF; z++) {
                set(level, center.offset(x, -1, z), ModBlocks.DISCO_TILE_CHECKER.get().defaultBlockState());
            }
        }
        // Baldosas luminosas (5x5) con color ciclico.
        for (int x = -2; x <= 2; x++) {
            for (int z = -1; z <= 3; z++) {
                BlockPos p = center.offset(x, -1, z);
                set(level, p, ModBlocks.FLOOR_PAD.get().defaultBlockState());
                configure(level, p, 0xFF20C8, 90, ColorMode.CYCLE);
            }
        }

        // Lasers: dos hacia la pista y uno vertical, todos en barrido.
        laser(level, center.offset(-2, 4, -(HALF - 1)), Direction.SOUTH, 0x20FF40);
        laser(level, center.offset(2, 4, -(HALF - 1)), Direction.SOUTH, 0xFF2020);
        laser(level, center.offset(0, 6, 3), Direction.DOWN, 0x00E5FF);

        // Accesorios: bola de discoteca central, truss y altavoces.
        set(level, center.offset(0, 6, 0), ModBlocks.DISCO_BALL.get().defaultBlockState());
        // A truss row at ring height, x -6..6, z -3, runs under the two hanging spots at z -2.
        for (int x = -(HALF - 1); x < HALF; x++) {
            set(level, center.offset(x, ring, -(HALF - 4)),
                    ModBlocks.TRUSS.get().defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X));
        }
        // Two speaker stacks, each two blocks high, stand behind the table at z -5, x ±1.
        for (int dx : new int[] {-1, 1}) {
            for (int dy = 0; dy <= 1; dy++) {
                set(level, table.offset(dx, dy, -1), ModBlocks.SPEAKER.get().defaultBlockState()
                        .setValue(SpeakerBlock.FACING, Direction.SOUTH));
            }
        }

        // Pyro: llamas, humo y confeti.
        pyro(level, center.offset(-(HALF - 1), 0, -(HALF - 4)), ModBlocks.FLAME_MACHINE.get(), Direction.UP);
        pyro(level, center.offset(HALF - 1, 0, -(HALF - 4)), ModBlocks.FLAME_MACHINE.get(), Direction.UP);
        pyro(level, center.offset(-(HALF - 3), 0, -(HALF - 1)), ModBlocks.SMOKE_MACHINE.get(), Direction.SOUTH);
        pyro(level, center.offset(2, HEIGHT - 1, HALF - 4), ModBlocks.CONFETTI_MACHINE.get(), Direction.DOWN);
        // Controlador de pyro al lado de la cabina.
        set(level, table.west(3), ModBlocks.PYRO_CONTROLLER.get().defaultBlockState()
                .setValue(PyroControllerBlock.FACING, Direction.SOUTH));

        // Called last so that every light placed above already exists; it is keyed to the light
        // controller at table.east(2).
        LightGroupService.ensureNumbers(level, table.east(2));
        return table;
    }

    /** Pone la hora a medianoche y coloca al jugador en la pista mirando a la cabina. */
    public static void placePlayer(ServerPlayer player, ServerLevel level, BlockPos center) {
        // 18000 ticks is midnight. This sets the time for the whole level, not just for this
        // player.
        level.setDayTime(18000L); // medianoche
        // Block centre 4.5 south of the room centre. Yaw 180 faces north (-Z), toward the booth at
        // z-4.
        player.teleportTo(level, center.getX() + 0.5, center.getY(), center.getZ() + 4.5, Set.of(), 180f, 5f);
    }

    private static void set(ServerLevel level, BlockPos pos, BlockState state) {
        level.setBlock(pos, state, Block.UPDATE_ALL);
    }

    private static void laser(ServerLevel level, BlockPos pos, Direction facing, int color) {
        set(level, pos, ModBlocks.LASER.get().defaultBlockState().setValue(LaserBlock.FACING, facing));
        // If the block entity is not a LaserBlockEntity, the block is placed with default settings
        // and nothing else happens. The setters apply only through commit().
        if (level.getBlockEntity(pos) instanceof LaserBlockEntity laser) {
            laser.setColor(color);
            laser.setMovementMode(MovementMode.AUTO);
            laser.setPattern(MovePattern.SWEEP);
            laser.commit();
        }
    }

    private static void pyro(ServerLevel level, BlockPos pos, Block block, Direction facing) {
        set(level, pos, block.defaultBlockState().setValue(PyroMachineBlock.FACING, facing));
    }

    private static void lamp(ServerLevel level, BlockPos pos, int color) {
        level.setBlock(pos, ModBlocks.RGB_LAMP.get().defaultBlockState(), Block.UPDATE_ALL);
        configure(level, pos, color, 90, ColorMode.FIXED);
    }

    private static void torch(ServerLevel level, BlockPos pos, int color) {
        level.setBlock(pos, ModBlocks.RGB_TORCH.get().defaultBlockState(), Block.UPDATE_ALL);
        configure(level, pos, color, 80, ColorMode.FIXED);
    }

    private static void wallTorch(ServerLevel level, BlockPos pos, Direction facing, int color) {
        level.setBlock(pos, ModBlocks.RGB_WALL_TORCH.get().defaultBlockState().setValue(WallTorchBlock.FACING, facing), Block.UPDATE_ALL);
        configure(level, pos, color, 80, ColorMode.FIXED);
    }

    private static void wallSpot(ServerLevel level, BlockPos pos, Direction facing, int color) {
        spot(level, pos, facing, color, MovePattern.SWEEP);
        // spot() has already set AUTO, SWEEP and tilt 40 and committed. This replaces that with a
        // fixed aim (pan 0, tilt 45) and commits a second time.
        if (level.getBlockEntity(pos) instanceof DiscoSpotlightBlockEntity spot) {
            spot.setMovementMode(MovementMode.STATIC); // apuntando fijo a la pista
            spot.setPan(0f);
            spot.setTilt(45f);
            spot.commit();
        }
    }

    private static void spot(ServerLevel level, BlockPos pos, boolean hanging, int color, MovePattern pattern) {
        // Hanging spots face down and floor spots face up.
        spot(level, pos, hanging ? Direction.DOWN : Direction.UP, color, pattern);
    }

    private static void spot(ServerLevel level, BlockPos pos, Direction facing, int color, MovePattern pattern) {
        level.setBlock(pos, ModBlocks.DISCO_SPOTLIGHT.get().defaultBlockState()
                .setValue(DiscoSpotlightBlock.FACING, facing), Block.UPDATE_ALL);
        if (level.getBlockEntity(pos) instanceof DiscoSpotlightBlockEntity spot) {
            spot.setColor(color);
            spot.setIntensity(90);
            spot.setColorMode(ColorMode.FIXED);
            spot.setMovementMode(MovementMode.AUTO);
            spot.setPattern(pattern);
            spot.setTilt(40f);
            spot.setBeamWidth(7f);
            spot.commit();
        }
    }

    /**
     * Must run after the block is placed, because its block entity only exists then. For any other
     * block-entity type, nothing changes and no error is raised.
     */
    private static void configure(ServerLevel level, BlockPos pos, int color, int intensity, ColorMode mode) {
        if (level.getBlockEntity(pos) instanceof ColoredLightBlockEntity light) {
            light.setColor(color);
            light.setIntensity(intensity);
            light.setColorMode(mode);
            light.setOn(true);
            light.commit();
        }
    }
}
