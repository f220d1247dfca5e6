/*
 * Exposes the shared CylaLixGameTests cases to Minecraft's GameTest framework on Forge. Each
 * annotated static method only delegates to the shared method of the same name, passing the helper
 * through unchanged. The annotations choose the structure template, the batch and any timeout, and
 * GameTestHolder scopes the methods to the mod's namespace.
 */
package com.cylalix.forge;

import com.cylalix.gametest.CylaLixGameTests;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;

/**
 * Forge 侧 {@link GameTestHolder}：把共享的 {@link CylaLixGameTests} 用例注册进 MC 测试框架。
 *
 * <p>薄壳：只声明模板与批次，逻辑全在共享类。
 */
@GameTestHolder("dj_nightclub")
public final class ForgeGameTests {

    /**
     * Every test here is placed in this one structure template, named by its namespaced id.
     */
    private static final String EMPTY = "dj_nightclub:empty";

    private ForgeGameTests() {
    }

    /**
     * A test with no batch attribute runs in the framework's default batch.
     */
    @GameTest(template = EMPTY)
    public static void djTableStatePersists(GameTestHelper h) {
        CylaLixGameTests.djTableStatePersists(h);
    }

    /**
     * Giving a test its own named batch groups it apart from the others when the framework runs
     * the tests batch by batch.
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
     * The demo-stage build gets a longer limit of 200 ticks before the framework counts the test
     * as timed out.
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
