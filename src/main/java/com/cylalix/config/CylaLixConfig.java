/*
 * Declares two configuration specs in one static initializer: a common spec with gameplay rules
 * and a client spec with audio, interface, link and lighting preferences. Each define call on a
 * platform-supplied ConfigBuilder registers a key with its default, limits and comment, and
 * returns a ConfigValue handle. That handle is kept in a static final field that other code reads
 * with get(). Sections are opened with push and closed with pop, and build() is called only after
 * every value of that builder is defined.
 */
package com.cylalix.config;

import com.cylalix.platform.ConfigBuilder;
import com.cylalix.platform.ConfigValue;
import com.cylalix.platform.Services;

import java.util.List;

/**
 * Platform-neutral configuration. Specs are built with
 * {@link ConfigBuilder}; values are read through {@link ConfigValue}.
 */
public final class CylaLixConfig {
    /**
     * Result of build() on the gameplay builder; it is assigned once, after every common value is
     * defined, so it covers all of them.
     */
    public static final Object COMMON_SPEC;
    /**
     * Result of build() on the second builder, holding only the audio, interface, links and
     * lighting values.
     */
    public static final Object CLIENT_SPEC;

    // --- Common: gameplay rules. ---
    public static final ConfigValue<Integer> CONTROL_RADIUS;
    public static final ConfigValue<Integer> VANILLA_LIGHT_MAX;
    public static final ConfigValue<Boolean> FLAME_DAMAGE;
    public static final ConfigValue<Double>  INTERACT_DISTANCE;
    public static final ConfigValue<Integer> MAX_BEAM_LENGTH;
    public static final ConfigValue<Boolean> ALLOW_URL_AUDIO;
    public static final ConfigValue<Boolean> SHARE_TRACKS;
    public static final ConfigValue<Integer> SHARE_MAX_MB;
    public static final ConfigValue<Integer> SHARE_STORE_MB;

    // --- Client: preferences, audio safety and graphics. ---
    public static final ConfigValue<Double>  AUDIO_FULL_VOLUME_RADIUS;
    public static final ConfigValue<Double>  AUDIO_MAX_DISTANCE;
    public static final ConfigValue<Integer> AUDIO_BUFFER_MS;
    public static final ConfigValue<Double>  DJ_TABLE_UI_SCALE;
    public static final ConfigValue<Boolean> URL_AUDIO;
    public static final ConfigValue<Boolean> URL_TRUST_ALL;
    public static final ConfigValue<List<? extends String>> URL_TRUSTED_HOSTS;
    public static final ConfigValue<Boolean> URL_ALLOW_PRIVATE;
    public static final ConfigValue<Integer> URL_MAX_DOWNLOAD_MB;
    public static final ConfigValue<Integer> URL_CACHE_MB;
    public static final ConfigValue<Boolean> RGB_LIGHTING;
    public static final ConfigValue<Integer> RGB_MAX_LIGHTS;
    public static final ConfigValue<Double>  RGB_STRENGTH;
    public static final ConfigValue<Boolean> RGB_SHADOWS;
    public static final ConfigValue<Boolean> HANDHELD_LIGHTS;
    public static final ConfigValue<Boolean> BEAMS;
    public static final ConfigValue<Integer> BEAM_SEGMENTS;

    /**
     * The class holds only static members; the private constructor prevents instances.
     */
    private CylaLixConfig() {}

    static {
        // A new builder per spec keeps gameplay keys out of the client spec; every push below is
        // matched by a pop before build().
        ConfigBuilder c = Services.platform().configBuilder();
        c.push("gameplay");
        // The desk controls a cube with side 2 * radius + 1: the default 25 gives 51, the minimum
        // 4 gives 9 and the maximum 48 gives 97.
        CONTROL_RADIUS = c
                .comment("Half-size of the cubic area controlled by the Lighting Desk and the Pyro Desk",
                        "(25 = 51x51x51 cube centred on the desk).")
                .defineInRange("controllerRange", 25, 4, 48);
        // The upper bound of 15 matches the top of the vanilla light scale named in the comment.
        VANILLA_LIGHT_MAX = c
                .comment("Maximum normal (vanilla, 0-15) white light emitted by DJ Nightclub lights on top of their color.",
                        "0 = color light only (default). Note: with 0, DJ Nightclub lights do not stop mobs from spawning.")
                .defineInRange("whiteLight", 0, 0, 15);
        FLAME_DAMAGE = c
                .comment("Flame machines set entities inside the flame jet on fire.")
                .define("flameDamage", true);
        // Stored as a plain distance; interactDistanceSq returns its square.
        INTERACT_DISTANCE = c
                .comment("Maximum distance from which a player can control a DJ Nightclub block.")
                .defineInRange("interactDistance", 12.0D, 4.0D, 32.0D);
        MAX_BEAM_LENGTH = c
                .comment("Maximum beam length of disco spotlights.")
                .defineInRange("maxBeamLength", 32, 4, 64);
        ALLOW_URL_AUDIO = c
                .comment("Allows loading direct audio links (MP3/OGG/WAV files and MP3 radio streams) into DJ tables.",
                        "Each player also chooses in their client config which servers they accept downloads from.")
                .define("allowUrlAudio", true);
        SHARE_TRACKS = c
                .comment("Shares the songs from each DJ's folder: the server keeps a copy (config/dj_nightclub/shared) and sends it",
                        "to players who do not have it. Only use music you have the right to share.")
                .define("shareTracks", true);
        // This caps a single song, while shareStoreMb below caps the whole folder; the two are
        // independent keys with separate ranges.
        SHARE_MAX_MB = c
                .comment("Maximum size of a shared song (MB).")
                .defineInRange("shareMaxMb", 60, 1, 1024);
        SHARE_STORE_MB = c
                .comment("Maximum size of config/dj_nightclub/shared on the server (MB). Least recently used songs are deleted first.")
                .defineInRange("shareStoreMb", 2048, 50, 65536);
        // Closes the gameplay section; build() follows so the spec contains every value defined
        // above.
        c.pop();
        COMMON_SPEC = c.build();

        // Client builder: the following sections push and pop in turn, each closed before the next
        // opens.
        ConfigBuilder b = Services.platform().configBuilder();
        b.push("audio");
        AUDIO_FULL_VOLUME_RADIUS = b.comment("Distance to the table within which music plays at full volume.")
                .defineInRange("fullVolumeRadius", 10.0D, 1.0D, 64.0D);
        AUDIO_MAX_DISTANCE = b.comment("Distance beyond which music is no longer heard and decoders are released.")
                .defineInRange("maxDistance", 48.0D, 4.0D, 256.0D);
        AUDIO_BUFFER_MS = b.comment("Audio output buffer in milliseconds (higher = more stable, more latency).")
                .defineInRange("bufferMs", 120, 40, 500);
        b.pop();

        b.push("interface");
        // The lower bound 0 is also the automatic setting, so values between 0 and 1, such as 0.5,
        // are still accepted as scales.
        DJ_TABLE_UI_SCALE = b.comment("DJ Table interface size: screen pixels per GUI unit (1, 1.5, 2...).",
                        "0 = automatic. Can also be changed with the \"Size\" button on the table itself.")
                .defineInRange("djTableUiScale", 0.0D, 0.0D, 8.0D);
        b.pop();

        b.push("links");
        URL_AUDIO = b.comment("Play direct audio links loaded into DJ tables.")
                .define("enabled", true);
        URL_TRUST_ALL = b.comment("Download from any server without asking. If false, only from servers in 'trustedHosts'",
                        "(links you paste yourself are added automatically). Note: that server sees your IP address.")
                .define("trustAllHosts", false);
        URL_TRUSTED_HOSTS = b.comment("Servers you accept audio downloads from (for example \"archive.org\").")
                .defineStringList("trustedHosts", List.of(),
                        o -> o instanceof String s && !s.isBlank() && s.length() < 256);
        URL_ALLOW_PRIVATE = b.comment("Allow links to local network addresses (192.168.x.x, localhost...). Disabled so that nobody",
                        "can make your game connect to devices on your network.")
                .define("allowPrivateAddresses", false);
        // maxDownloadMb caps one file and cacheMb caps the folder; with the defaults, five
        // full-size downloads take 5 x 100 = 500 of the 512 MB cache.
        URL_MAX_DOWNLOAD_MB = b.comment("Maximum size of a downloaded audio file (MB).")
                .defineInRange("maxDownloadMb", 100, 1, 1024);
        URL_CACHE_MB = b.comment("Maximum size of the download cache in config/dj_nightclub/cache (MB). Oldest files are deleted first.")
                .defineInRange("cacheMb", 512, 16, 8192);
        b.pop();

        b.push("lighting");
        RGB_LIGHTING = b.comment("Enables screen-space RGB lighting (colored light on surfaces).")
                .define("rgbLighting", true);
        RGB_MAX_LIGHTS = b.comment("Maximum number of colored lights processed per frame (the closest ones).")
                .defineInRange("maxLights", 32, 1, 64);
        RGB_STRENGTH = b.comment("Global strength of the colored light.")
                .defineInRange("strength", 1.0D, 0.0D, 3.0D);
        RGB_SHADOWS = b.comment("EXPERIMENTAL. Approximate screen-space shadows: reduce light passing through walls, but only know",
                        "the visible geometry and can leave dark silhouettes behind objects. Moderate GPU cost.")
                .define("screenSpaceShadows", false);
        HANDHELD_LIGHTS = b.comment("RGB lights held in hand emit dynamic colored light.")
                .define("handheldLights", true);
        BEAMS = b.comment("Draw the volumetric beams of disco spotlights.")
                .define("beams", true);
        BEAM_SEGMENTS = b.comment("Cone segments of each beam (quality).")
                .defineInRange("beamSegments", 12, 6, 32);
        // Closes the lighting section; build() then captures all four client sections.
        b.pop();
        CLIENT_SPEC = b.build();
    }

    /**
     * Reads the current value on every call and squares it: the default 12.0 gives 144.0, and the
     * limits 4.0 and 32.0 give 16.0 and 1024.0.
     */
    public static double interactDistanceSq() {
        double d = INTERACT_DISTANCE.get();
        return d * d;
    }
}
