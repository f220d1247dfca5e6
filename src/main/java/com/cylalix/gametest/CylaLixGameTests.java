/*
 * Game tests that each place their own blocks inside the test box, drive the mod's block entities
 * and services directly, and check the resulting state. Several tests save a block entity with
 * saveWithFullMetadata and rebuild it with BlockEntity.loadStatic to check that data survives
 * persistence. Others call LightGroupService around a controller position to apply configs, number
 * lights or check area bounds. Timing checks use runAfterDelay or succeedWhen, so their assertions
 * run after game ticks. The methods share no state beyond the constant UP, and relative positions
 * go through absolutePos before reaching services that take world coordinates.
 */
package com.cylalix.gametest;

import com.cylalix.CylaLix;
import com.cylalix.block.DJTableBlock;
import com.cylalix.block.DiscoSpotlightBlock;
import com.cylalix.block.entity.DJTableBlockEntity;
import com.cylalix.block.entity.DiscoSpotlightBlockEntity;
import com.cylalix.block.entity.LaserBlockEntity;
import com.cylalix.block.entity.PyroMachineBlockEntity;
import com.cylalix.command.DemoStage;
import com.cylalix.dj.ChannelSettings;
import com.cylalix.dj.DeckFx;
import com.cylalix.dj.PlayState;
import com.cylalix.light.AmbientMode;
import com.cylalix.light.ColorMode;
import com.cylalix.light.LightConfig;
import com.cylalix.light.LightGroupService;
import com.cylalix.light.LightType;
import com.cylalix.light.MovePattern;
import com.cylalix.light.MovementMode;
import com.cylalix.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Tests automáticos (GameTest) del mod.
 *
 * <p>Cada test construye su propio entorno dentro de su caja estructural
 * (colocando los bloques necesarios), de modo que no dependen de una plantilla
 * de estructura preexistente.
 */
public final class CylaLixGameTests {

    /**
     * Relative Y shared by all five blocks of the ambient-mode test, so those lights differ from
     * the controller only in X and Z.
     */
    private static final int UP = 101;

    /**
     * The class holds only static test methods and is never instantiated.
     */
    private CylaLixGameTests() {
    }

    // --- Mesa de mezcla: el estado de reproducción persiste ---

    public static void djTableStatePersists(GameTestHelper h) {
        // GameTestHelper methods such as setBlock and getBlockEntity take coordinates relative to
        // the test box.
        BlockPos rel = new BlockPos(2, 1, 2);
        h.setBlock(rel, ModBlocks.DJ_TABLE.get());
        DJTableBlockEntity table = h.getBlockEntity(rel);
        // Game time is read before play so deck 0 starts at the current tick; the delayed check at
        // the end relies on playback advancing from this start.
        long now = h.getLevel().getGameTime();
        table.deck(0).loadLocal("set/intro.ogg", 3000);
        table.deck(0).play(now);
        // Deck B gets a second source; only its title is checked after reload.
        table.deck(1).loadYouTube("dQw4w9WgXcQ", "Vídeo");
        table.setCrossfader(0.25f);
        table.setMaster(0.6f);
        // The channel is derived from DEFAULT with only the low band and the FX replaced, and both
        // values are checked on the reloaded copy.
        table.deck(0).setChannel(ChannelSettings.DEFAULT.withLow(0f).withFx(DeckFx.ECHO));
        // The PLAYING check just below reads the block state, so the test expects commit to have
        // pushed the deck changes into it.
        table.commit();

        h.assertTrue(h.getBlockState(rel).getValue(DJTableBlock.PLAYING),
                "el bloque debe indicar reproducción");

        // Ciclo de guardado/carga como hace el servidor.
        CompoundTag saved = table.saveWithFullMetadata(h.getLevel().registryAccess());
        // loadStatic builds a new entity from the saved tag, so the checks below test serialized
        // data rather than the live table.
        BlockEntity loaded = BlockEntity.loadStatic(h.absolutePos(rel), h.getBlockState(rel),
                saved, h.getLevel().registryAccess());
        h.assertTrue(loaded instanceof DJTableBlockEntity, "tipo de entidad cargada");
        DJTableBlockEntity copy = (DJTableBlockEntity) loaded;
        h.assertTrue(copy.deck(0).trackId().equals("set/intro.ogg"), "pista del deck A");
        h.assertTrue(copy.deck(0).state() == PlayState.PLAYING, "estado del deck A");
        h.assertTrue(copy.deck(1).title().equals("Vídeo"), "título del deck B");
        // The float crossfader is compared with a 1e-6 tolerance instead of exact equality.
        h.assertTrue(Math.abs(copy.getCrossfader() - 0.25f) < 1.0e-6, "crossfader");
        h.assertTrue(copy.deck(0).channel().low() == 0f
                && copy.deck(0).channel().fx() == DeckFx.ECHO, "ecualizador y efecto del canal");

        // After 80 ticks (4 s at 20 ticks per second), the live table, not the copy, must have
        // stopped deck 0 and cleared PLAYING on its own.
        h.runAfterDelay(80, () -> {
            h.assertTrue(table.deck(0).state() == PlayState.STOPPED, "el deck debe detenerse al terminar");
            h.assertFalse(h.getBlockState(rel).getValue(DJTableBlock.PLAYING), "indicador apagado");
            // A GameTest passes only when succeed is called; otherwise it fails on timeout.
            h.succeed();
        });
    }

    // --- La lámpara es luz de ambiente, NO una luminaria brillante ---

    public static void lampVanillaLightFollowsIntensity(GameTestHelper h) {
        BlockPos rel = new BlockPos(3, 1, 3);
        // Block light above the spot is sampled before the lamp exists, giving the reference that
        // the final check compares against.
        int baseline = h.getLevel().getBrightness(net.minecraft.world.level.LightLayer.BLOCK,
                h.absolutePos(rel.above()));
        h.setBlock(rel, ModBlocks.RGB_LAMP.get());
        com.cylalix.block.entity.ColoredLightBlockEntity lamp = h.getBlockEntity(rel);

        // Nunca emite iluminación vanilla por sí sola:
        // cualquier intensidad, encendida o no, deja la luz vanilla en 0.
        lamp.applyConfig(new LightConfig(true, 0x2050FF, 100,
                ColorMode.FIXED, 1f, MovementMode.AUTO,
                MovePattern.SWEEP, 0f, 30f, 8f));
        // Even at intensity 100 and switched on, the block's LIGHT property must stay 0.
        h.assertTrue(h.getBlockState(rel).getValue(com.cylalix.block.LightBlockHelper.LIGHT) == 0,
                "intensidad 100 => sin luz blanca");
        // LightConfig.of copies the lamp's current config, and withOn changes only the on flag.
        lamp.applyConfig(LightConfig.of(lamp).withOn(false));
        h.assertTrue(h.getBlockState(rel).getValue(com.cylalix.block.LightBlockHelper.LIGHT) == 0,
                "apagada => nivel 0");
        lamp.applyConfig(new LightConfig(true, 0xFF2020, 40,
                ColorMode.FIXED, 1f, MovementMode.AUTO,
                MovePattern.SWEEP, 0f, 30f, 8f));
        // Intensity 40 is still stored on the entity even though the LIGHT property stays 0.
        h.assertTrue(lamp.getIntensity() == 40, "intensidad guardada");
        h.assertTrue(h.getBlockState(rel).getValue(com.cylalix.block.LightBlockHelper.LIGHT) == 0,
                "intensidad 40 => sin luz blanca");

        // Define el estado persistido y comprueba que la carga conserva los datos.
        lamp.applyConfig(new LightConfig(true, 0xFF2020, 100,
                ColorMode.FIXED, 1f, MovementMode.AUTO,
                MovePattern.SWEEP, 0f, 30f, 8f));
        // The config saved here is red at intensity 100 and on, which is what the reloaded copy
        // must report.
        CompoundTag saved = lamp.saveWithFullMetadata(h.getLevel().registryAccess());
        com.cylalix.block.entity.ColoredLightBlockEntity copy =
                (com.cylalix.block.entity.ColoredLightBlockEntity) BlockEntity.loadStatic(
                        h.absolutePos(rel), h.getBlockState(rel), saved, h.getLevel().registryAccess());
        // The null check comes first, so a failed load fails the assertion instead of throwing on
        // the getters.
        h.assertTrue(copy != null && copy.getColor() == 0xFF2020 && copy.getIntensity() == 100
                && copy.isOn(), "la lámpara conserva color, intensidad y encendido");
        // No añade ninguna luz vanilla encima.
        h.succeedWhen(() -> {
            // succeedWhen re-runs this check each tick until it passes or the test times out,
            // which gives light updates time to settle.
            int light = h.getLevel().getBrightness(
                    net.minecraft.world.level.LightLayer.BLOCK, h.absolutePos(rel.above()));
            h.assertTrue(light == baseline,
                    "la lámpara no añade luz blanca encima (base " + baseline + "): " + light);
        });
    }

    // --- Controlador: aplica los modos de control sobre el área ---

    public static void groupControlAppliesAmbientModes(GameTestHelper h) {
        // The four lights sit at most 6 blocks from the controller in X and Z, well inside the
        // 25-block half-side checked in areaIsA51Cube.
        BlockPos center = new BlockPos(8, UP, 8);
        h.setBlock(center, ModBlocks.LIGHT_CONTROLLER.get());
        h.setBlock(new BlockPos(2, UP, 2), ModBlocks.RGB_LAMP.get());
        h.setBlock(new BlockPos(12, UP, 3), ModBlocks.LIGHT_PANEL.get());
        h.setBlock(new BlockPos(4, UP, 12), ModBlocks.RGB_TORCH.get());
        h.setBlock(new BlockPos(10, UP, 10), ModBlocks.DISCO_SPOTLIGHT.get()
                .defaultBlockState().setValue(DiscoSpotlightBlock.FACING, Direction.UP));

        // The lamp's current config serves as the base; applyAmbient returns how many lights it
        // changed, and 4 means the lamp, panel, torch and spotlight, not the controller.
        int n = LightGroupService.applyAmbient(h.getLevel(), h.absolutePos(center),
                AmbientMode.RAVE, LightConfig.of(h.getBlockEntity(new BlockPos(2, UP, 2))));
        h.assertTrue(n == 4, "luces encontradas: " + n);

        com.cylalix.block.entity.ColoredLightBlockEntity lamp = h.getBlockEntity(new BlockPos(2, UP, 2));
        // These references stay valid for the rest of the test because the blocks are never
        // replaced; later checks read the same objects.
        DiscoSpotlightBlockEntity spot = h.getBlockEntity(new BlockPos(10, UP, 10));
        h.assertTrue(lamp.getColorMode() == ColorMode.STROBE, "rave => estrobo");
        h.assertTrue(spot.getMovementMode() == MovementMode.MUSIC
                && spot.getPattern() == MovePattern.RANDOM, "rave => foco musical aleatorio");

        // The 45f pan given here is what the spotlight must report after CUSTOM is applied.
        LightConfig custom = new LightConfig(true, 0x20FF40, 70, ColorMode.CYCLE, 2f,
                MovementMode.STATIC, MovePattern.CIRCLE, 45f, 20f, 10f);
        // CUSTOM uses the given config as is, unlike RAVE, which forced strobe color and
        // music-driven random movement.
        LightGroupService.applyAmbient(h.getLevel(), h.absolutePos(center), AmbientMode.CUSTOM, custom);
        h.assertTrue(lamp.getColor() == 0x20FF40 && lamp.getColorMode() == ColorMode.CYCLE,
                "personalizado aplicado a la lámpara");
        h.assertTrue(spot.getMovementMode() == MovementMode.STATIC
                && Math.abs(spot.getPan() - 45f) < 1e-3, "personalizado aplicado al foco");

        // setAllOn switches every light in the controller's area; lamp and spot are checked
        // through the references taken above.
        LightGroupService.setAllOn(h.getLevel(), h.absolutePos(center), false);
        h.assertFalse(lamp.isOn() || spot.isOn(), "apagar todas");
        h.succeed();
    }

    // --- Escenario de demostración completo ---

    public static void demoStageBuilds(GameTestHelper h) {
        // Here the center is already absolute and lies 40 blocks higher, because DemoStage.build
        // takes world coordinates and returns the table's position.
        BlockPos center = h.absolutePos(new BlockPos(8, 2, 8)).above(40);
        BlockPos table = DemoStage.build(h.getLevel(), center);
        h.assertTrue(h.getLevel().getBlockEntity(table) instanceof DJTableBlockEntity,
                "mesa de la demo");
        // findLights is called with radius 12 around the same center, and the demo must yield
        // exactly 43 lights there.
        int lights = LightGroupService.findLights(h.getLevel(), center, 12).size();
        h.assertTrue(lights == 43, "luces en la demo: " + lights);
        h.succeed();
    }

    // --- Números de identificación: únicos por tipo, intercambio y libres ---

    public static void numberingIsUniquePerTypeAndSwaps(GameTestHelper h) {
        BlockPos ctrl = new BlockPos(8, 1, 8);
        h.setBlock(ctrl, ModBlocks.LIGHT_CONTROLLER.get());
        BlockPos[] spots = { new BlockPos(2, 1, 2), new BlockPos(4, 1, 2),
                new BlockPos(6, 1, 2) };
        for (BlockPos p : spots) h.setBlock(p, ModBlocks.DISCO_SPOTLIGHT.get());
        h.setBlock(new BlockPos(2, 1, 6), ModBlocks.RGB_LAMP.get());
        h.setBlock(new BlockPos(4, 1, 6), ModBlocks.RGB_LAMP.get());

        BlockPos c = h.absolutePos(ctrl);
        // ensureNumbers gives numbers to the lights in the controller's area; the spotlights and
        // lamps are read back afterwards.
        LightGroupService.ensureNumbers(h.getLevel(), c);

        java.util.List<com.cylalix.block.entity.ColoredLightBlockEntity> ours = new java.util.ArrayList<>();
        for (BlockPos p : spots)
            ours.add((com.cylalix.block.entity.ColoredLightBlockEntity) h.getBlockEntity(p));
        java.util.Set<Integer> spotNums = new java.util.HashSet<>();
        for (var l : ours) spotNums.add(l.getNumber());
        // A set of size 3 proves no two spotlights share a number, and none of them may be 0.
        h.assertTrue(spotNums.size() == 3 && !spotNums.contains(0), "focos con números únicos: " + spotNums);

        // Los contadores son por tipo: las lámparas se numeran aparte de los focos.
        var lampA = (com.cylalix.block.entity.ColoredLightBlockEntity) h.getBlockEntity(new BlockPos(2, 1, 6));
        var lampB = (com.cylalix.block.entity.ColoredLightBlockEntity) h.getBlockEntity(new BlockPos(4, 1, 6));
        // For lamps the test only checks that both numbers are positive and differ from each
        // other.
        h.assertTrue(lampA.getNumber() > 0 && lampB.getNumber() > 0
                && lampA.getNumber() != lampB.getNumber(), "lámparas numeradas aparte");

        // Intercambio: al elegir un número ocupado, los dos focos intercambian sus números.
        ours.sort(java.util.Comparator.comparingInt(
                com.cylalix.block.entity.ColoredLightBlockEntity::getNumber));
        // After sorting by number, index 0 holds the smallest and index 2 the largest of the three
        // spotlights.
        var low = ours.get(0);
        var high = ours.get(2);
        int lowN = low.getNumber();
        int highN = high.getNumber();
        // Asking high for a number that low holds makes them trade: with numbers 1, 2 and 3, high
        // becomes 1, low becomes 3, and renumber returns low.
        var swapped = LightGroupService.renumber(h.getLevel(), c, high, lowN);
        h.assertTrue(swapped == low && high.getNumber() == lowN && low.getNumber() == highN,
                "intercambio de números");

        // Número libre: el foco adopta el valor exacto.
        LightGroupService.renumber(h.getLevel(), c, high, 900);
        // 900 is held by no spotlight, so high takes it exactly, and low keeps the number it got
        // from the swap.
        h.assertTrue(high.getNumber() == 900 && low.getNumber() == highN, "número libre");
        h.succeed();
    }

    // --- El área es un cubo de 51x51x51 centrado en el controlador ---

    public static void areaIsA51Cube(GameTestHelper h) {
        BlockPos c = h.absolutePos(new BlockPos(8, 1, 8));
        // A half-side of 25 gives a cube 2 × 25 + 1 = 51 blocks wide on each axis.
        int r = LightGroupService.range();
        h.assertTrue(r == 25, "semilado por defecto 25");
        // Bounds are inclusive: an offset of exactly 25 on every axis, including -25 in Y, is
        // still inside.
        h.assertTrue(LightGroupService.inArea(c, c.offset(25, -25, 25), r), "esquina dentro");
        // One block past the half-side on a single axis is enough to fall outside.
        h.assertFalse(LightGroupService.inArea(c, c.offset(26, 0, 0), r), "fuera por X");
        h.assertFalse(LightGroupService.inArea(c, c.offset(0, 26, 0), r), "fuera por Y");
        h.succeed();
    }

    // --- Control por tipo: solo afecta a los láseres ---

    public static void typeControlOnlyAffectsThatType(GameTestHelper h) {
        BlockPos ctrl = new BlockPos(8, 1, 8);
        h.setBlock(ctrl, ModBlocks.LIGHT_CONTROLLER.get());
        h.setBlock(new BlockPos(2, 1, 2), ModBlocks.LASER.get());
        h.setBlock(new BlockPos(4, 1, 2), ModBlocks.LASER.get());
        h.setBlock(new BlockPos(6, 1, 2), ModBlocks.FLOOR_PAD.get());

        // This constructor takes an eleventh argument, 9, which the laser must later report from
        // rays().
        LightConfig cfg = new LightConfig(true, 0xFF2020, 50, ColorMode.STROBE, 2f,
                MovementMode.STATIC, MovePattern.WAVE, 10f, 20f, 12f, 9);
        // applyToType counts only lights of the given type, so the floor pad is left out and 2 is
        // expected.
        int n = LightGroupService.applyToType(h.getLevel(), h.absolutePos(ctrl), LightType.LASER, cfg);
        h.assertTrue(n == 2, "dos láseres: " + n);

        LaserBlockEntity laser = h.getBlockEntity(new BlockPos(2, 1, 2));
        h.assertTrue(laser.getColor() == 0xFF2020 && laser.rays() == 9
                && laser.getMovementMode() == MovementMode.STATIC,
                "configuración universal aplicada al láser");

        // Lo que no es un láser (el pad de suelo) no debe cambiar.
        var pad = (com.cylalix.block.entity.ColoredLightBlockEntity) h.getBlockEntity(new BlockPos(6, 1, 2));
        // The pad keeps its default color mode, so it must not have picked up STROBE from the
        // laser config.
        h.assertTrue(pad.getColorMode() != ColorMode.STROBE, "el pad no cambia");
        // La luz blanca del láser queda limitada.
        h.assertTrue(h.getBlockState(new BlockPos(2, 1, 2))
                .getValue(com.cylalix.block.LightBlockHelper.LIGHT) <= 3, "luz blanca limitada a 3");
        h.succeed();
    }

    // --- Máquinas piro: pulso instantáneo (1 s) y efecto en las entidades ---

    public static void pyroFiresOnRedstonePulse(GameTestHelper h) {
        BlockPos m = new BlockPos(4, 1, 4);
        h.setBlock(m, ModBlocks.FLAME_MACHINE.get());
        PyroMachineBlockEntity be = h.getBlockEntity(m);
        // isActive takes the current game time, so activity is judged against a tick rather than a
        // stored flag.
        h.assertFalse(be.isActive(h.getLevel().getGameTime()), "inactiva al colocarla");
        // Un bloque de redstone al lado dispara un pulso de 1 s.
        h.setBlock(m.east(), net.minecraft.world.level.block.Blocks.REDSTONE_BLOCK);
        // Two ticks give the neighbour update time to trigger the pulse.
        h.runAfterDelay(2, () -> {
            h.assertTrue(be.isActive(h.getLevel().getGameTime()), "activa tras el pulso");
            // 25 more ticks exceed the 20-tick pulse; the redstone block stays powered, so the
            // machine must fire once rather than stay active while powered.
            h.runAfterDelay(25, () -> {
                h.assertFalse(be.isActive(h.getLevel().getGameTime()), "se apaga al acabar el pulso (1 s)");
                h.succeed();
            });
        });
    }

    public static void flameMachineBurnsEntities(GameTestHelper h) {
        BlockPos m = new BlockPos(4, 1, 4);
        h.setBlock(m, ModBlocks.FLAME_MACHINE.get());
        PyroMachineBlockEntity be = h.getBlockEntity(m);
        // The pig spawns two blocks above the machine, and disabling its AI keeps it from walking
        // out of the flame.
        net.minecraft.world.entity.animal.Pig pig =
                h.spawn(net.minecraft.world.entity.EntityType.PIG, new BlockPos(4, 3, 4));
        pig.setNoAi(true);
        // Forzar el disparo continuo.
        be.setContinuous(true);
        // Either being on fire or having lost health counts as a hit, checked each tick until it
        // is true.
        h.succeedWhen(() -> h.assertTrue(pig.isOnFire() || pig.getHealth() < pig.getMaxHealth(),
                "el cerdo arde en la llamarada"));
    }

    // --- Las recetas y tablas de botín del mod están cableadas ---

    public static void recipesAndLootTablesLoad(GameTestHelper h) {
        net.minecraft.server.MinecraftServer server = h.getLevel().getServer();
        // Recipes are looked up by id under the mod's namespace; rgb_led has a recipe check but no
        // loot table check.
        for (String r : new String[] { "rgb_led", "dj_table", "rgb_lamp", "rgb_torch",
                "light_panel", "disco_spotlight", "light_controller" }) {
            h.assertTrue(server.getRecipeManager().byKey(CylaLix.id(r)).isPresent(), "falta la receta " + r);
        }
        for (String b : new String[] { "dj_table", "rgb_lamp", "rgb_torch", "light_panel",
                "disco_spotlight", "light_controller" }) {
            // Block loot tables sit under the blocks/ path, and the test treats LootTable.EMPTY as
            // a missing table.
            net.minecraft.world.level.storage.loot.LootTable t = server.reloadableRegistries()
                    .getLootTable(net.minecraft.resources.ResourceKey.create(
                            net.minecraft.core.registries.Registries.LOOT_TABLE,
                            CylaLix.id("blocks/" + b)));
            h.assertTrue(t != net.minecraft.world.level.storage.loot.LootTable.EMPTY, "falta la tabla de botín de " + b);
        }
        h.succeed();
    }
}
