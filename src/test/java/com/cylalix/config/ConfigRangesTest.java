/*
 * Checks that config values out of range are clamped to their limits when the game loads, that a
 * mistyped value falls back to its default, and that blank host entries are dropped. The corrected
 * values are also written back to the TOML file, while values that were never set keep their
 * defaults.
 */
package com.cylalix.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cylalix.TestHost;
import com.cylalix.light.LightGroupService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Values edited out of range in the TOML files are brought back into the declared ranges on load. */
class ConfigRangesTest {

    @Test
    void outOfRangeAndMistypedValuesAreCorrectedOnLoad(@TempDir Path dir) throws Exception {
        // Both files are written before the boot below, which is when they are read.
        Path cfg = Files.createDirectories(dir.resolve("config/dj_nightclub"));
        Files.writeString(cfg.resolve("common.toml"), """
                [gameplay]
                controllerRange = 100
                whiteLight = -3
                interactDistance = 1.5
                maxBeamLength = 64
                shareMaxMb = "big"
                """);
        Files.writeString(cfg.resolve("client.toml"), """
                [audio]
                bufferMs = 39
                [interface]
                djTableUiScale = 0.0
                [links]
                trustedHosts = ["archive.org", "   ", ""]
                cacheMb = 8193
                [lighting]
                strength = -1.0
                """);
        // Booting once per JVM loads both files from this folder.
        TestHost.boot("forge", dir);

        assertEquals(48, CylaLixConfig.CONTROL_RADIUS.get(), "controllerRange max 48");
        // The clamped range also reaches the light groups, not only the config value.
        assertEquals(48, LightGroupService.range());
        assertEquals(0, CylaLixConfig.VANILLA_LIGHT_MAX.get(), "whiteLight min 0");
        assertEquals(4.0, CylaLixConfig.INTERACT_DISTANCE.get(), "interactDistance min 4");
        // Squared distance: 4.0 × 4.0 = 16.0.
        assertEquals(16.0, CylaLixConfig.interactDistanceSq());
        assertEquals(64, CylaLixConfig.MAX_BEAM_LENGTH.get(), "the maximum itself is kept");
        // "big" is a string where a number is expected, so the default of 60 applies.
        assertEquals(60, CylaLixConfig.SHARE_MAX_MB.get(), "a mistyped value gets the default");
        assertEquals(40, CylaLixConfig.AUDIO_BUFFER_MS.get(), "bufferMs min 40");
        // 0.0 stays unchanged, so it is inside the allowed range.
        assertEquals(0.0, CylaLixConfig.DJ_TABLE_UI_SCALE.get(), "0 = automatic stays allowed");
        // The entries "   " and "" are removed, while "archive.org" is kept.
        assertEquals(List.of("archive.org"), CylaLixConfig.URL_TRUSTED_HOSTS.get(), "blank hosts dropped");
        assertEquals(8192, CylaLixConfig.URL_CACHE_MB.get(), "cacheMb max 8192");
        assertEquals(0.0, CylaLixConfig.RGB_STRENGTH.get(), "strength min 0");
        // Untouched values keep their defaults, and the corrected file is written back.
        assertEquals(2048, CylaLixConfig.SHARE_STORE_MB.get());
        assertEquals(false, CylaLixConfig.URL_ALLOW_PRIVATE.get());
        String common = Files.readString(cfg.resolve("common.toml"));
        assertTrue(common.contains("controllerRange = 48") && common.contains("shareStoreMb = 2048"), common);
    }
}
