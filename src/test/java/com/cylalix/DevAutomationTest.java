package com.cylalix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cylalix.block.entity.DJTableBlockEntity;
import com.cylalix.client.audio.AudioEngine;
import com.cylalix.client.gui.DJTableScreen;
import com.cylalix.dj.PlayState;
import host.Launcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 23: autoplay, autoscreen and autoquit set as system properties before the game starts. */
class DevAutomationTest {

    @Test
    void autoplayAutoscreenAndAutoquit(@TempDir Path dir) throws Exception {
        // A 30 s WAV (8 kHz, 8-bit mono, a 440 Hz tone) in the music folder.
        Path music = Files.createDirectories(dir.resolve("config/dj_nightclub/music"));
        byte[] pcm = new byte[8000 * 30];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (Math.sin(i * 2 * Math.PI * 440 / 8000) * 60);
        }
        AudioFormat format = new AudioFormat(8000f, 8, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length),
                AudioFileFormat.Type.WAVE, new File(music.resolve("tone.wav").toString()));

        System.setProperty("dj_nightclub.autoplay", "true");
        System.setProperty("dj_nightclub.autoscreen", "dj");
        System.setProperty("dj_nightclub.autoquit", "12");
        Launcher launcher = TestHost.boot("forge", dir);
        BlockPos pos = new BlockPos(2, 0, 2);
        TestHost.run("place dj_nightclub:dj_table 2 0 2", "tick 205");

        // Autoplay (after 3 s) put the only track on both decks, playing, crossfader centred.
        var table = (DJTableBlockEntity) launcher.server().overworld().getBlockEntity(pos);
        for (int d = 0; d < 2; d++) {
            assertEquals("tone.wav", table.deck(d).trackId(), "deck " + d);
            assertEquals(PlayState.PLAYING, table.deck(d).state(), "deck " + d);
            assertTrue(Math.abs(table.deck(d).durationMs() - 30_000) < 100, "duration read from the WAV");
        }
        assertEquals(0.5F, table.getCrossfader());
        // The client's audio engine is playing it.
        var local = AudioEngine.get().getChannel(pos).status(0);
        assertTrue(local.playing() && local.positionMs() > 1000, local.toString());
        // Autoscreen (after 10 s) opened the nearest table's screen.
        assertInstanceOf(DJTableScreen.class, launcher.minecraft().screen);
        assertTrue(launcher.minecraft().isRunning());

        // Autoquit at 12 s closes the game, and the launcher with it.
        String out = TestHost.run("tick 60");
        assertFalse(launcher.minecraft().isRunning());
        assertTrue(out.contains("Stopped"), out);
    }
}
