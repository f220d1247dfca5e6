/*
 * Registers the shared game tests with NeoForge's game test framework, and each method only
 * delegates to the matching method in CylaLixGameTests. The holder sets the mod namespace for the
 * tests. Turning off the template prefix means the template is looked up by its plain name in that
 * namespace, with no class-name prefix added.
 */
package com.cylalix.neoforge;

import com.cylalix.gametest.CylaLixGameTests;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Thin NeoForge carrier — the shared test logic lives in {@link CylaLixGameTests}. */
@GameTestHolder("dj_nightclub")
@PrefixGameTestTemplate(false)
public final class NeoForgeGameTests {
    private NeoForgeGameTests() { }

    /**
     * Every test uses the same template name.
     */
    private static final String EMPTY = "empty";

    @GameTest(template = EMPTY)
    public static void djTableStatePersists(GameTestHelper h) {
        CylaLixGameTests.djTableStatePersists(h);
    }

    /**
     * Tests that name a batch run in that batch on their own. Those without one share the default
     * batch.
     */
    @GameTest(template = EMPTY, batch = "dj_nightclub_lamp")
    public static void lampVanillaLightFollowsIntensity(GameTestHelper h) {
        CylaLixGameTests.lampVanillaLightFollowsIntensity(h);
    }

    @GameTest(template = EMPTY, batch = "dj_nightclub_group")
    public static void groupControlAppliesAmbientModes(GameTestHelper h) {
        CylaLixGameTests.groupControlAppliesAmbientModes(h);
    }

    /**
     * A 200-tick timeout gives the demo build twice the framework's default 100 ticks.
     */
    @GameTest(template = EMPTY, timeoutTicks = 200, batch = "dj_nightclub_demo")
    public static void demoStageBuilds(GameTestHelper h) {
        CylaLixGameTests.demoStageBuilds(h);
    }

    @GameTest(template = EMPTY, batch = "dj_nightclub_numbering")
    public static void numberingIsUniquePerTypeAndSwaps(GameTestHelper h) {
        CylaLixGameTests.numberingIsUniquePerTypeAndSwaps(h);
    }

    @GameTest(template = EMPTY)
    public static void areaIsA51Cube(GameTestHelper h) {
        CylaLixGameTests.areaIsA51Cube(h);
    }

    @GameTest(template = EMPTY, batch = "dj_nightclub_type")
    public static void typeControlOnlyAffectsThatType(GameTestHelper h) {
        CylaLixGameTests.typeControlOnlyAffectsThatType(h);
    }

    @GameTest(template = EMPTY)
    public static void pyroFiresOnRedstonePulse(GameTestHelper h) {
        CylaLixGameTests.pyroFiresOnRedstonePulse(h);
    }

    @GameTest(template = EMPTY)
    public static void flameMachineBurnsEntities(GameTestHelper h) {
        CylaLixGameTests.flameMachineBurnsEntities(h);
    }

    @GameTest(template = EMPTY)
    public static void recipesAndLootTablesLoad(GameTestHelper h) {
        CylaLixGameTests.recipesAndLootTablesLoad(h);
    }
}
