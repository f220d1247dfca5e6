package com.cylalix.light;

import com.cylalix.block.entity.ColoredLightBlockEntity;
import com.cylalix.block.entity.DiscoSpotlightBlockEntity;
import com.cylalix.block.entity.LaserBlockEntity;

import java.util.Locale;

/**
 * Escenas de ambiente que el controlador aplica a un GRUPO entero de luces.
 * {@link #CUSTOM} aplica el estilo manual recibido como {@link LightConfig}.
 */
public enum AmbientMode {
    /** Ambiente suave y lento. */
    RELAXED,
    /** Ambiente festivo con cambio de color. */
    DISCO,
    /** Estroboscopico caotico. */
    RAVE,
    /** Estilo manual. */
    CUSTOM,
    /** Modo Rave: reacciona a la musica + estrobo. */
    RAVE_MUSIC;

    /** Clave de traduccion del nombre de la escena. */
    public String translationKey() {
        return "dj_nightclub.ambient." + name().toLowerCase(Locale.ROOT);
    }

    /**
     * Ids are ordinals, so reordering the constants changes their meaning. Unknown ids, for
     * example from the network, fall back to CUSTOM.
     */
    public static AmbientMode byId(int id) {
        AmbientMode[] v = values();
        return id >= 0 && id < v.length ? v[id] : CUSTOM;
    }

    /**
     * Aplica esta escena a una luz. {@link #CUSTOM} aplica la {@link LightConfig}
     * recibida.
     */
    public void apply(ColoredLightBlockEntity light, LightConfig custom) {
        // Apart from CUSTOM, scenes leave color, variant, beam width and pan untouched. They set
        // movement and pattern only on spotlights, plus tilt on lasers under RAVE_MUSIC.
        switch (this) {
            case RELAXED -> {
                light.setColorMode(ColorMode.CYCLE);
                light.setSpeed(0.25F);
                light.setIntensity(55);
                light.setOn(true);
                if (light instanceof DiscoSpotlightBlockEntity spot) {
                    spot.setMovementMode(MovementMode.AUTO);
                    spot.setPattern(MovePattern.SWEEP);
                }
            }
            case DISCO -> {
                light.setColorMode(ColorMode.MUSIC);
                light.setSpeed(1.0F);
                light.setIntensity(85);
                light.setOn(true);
                if (light instanceof DiscoSpotlightBlockEntity spot) {
                    spot.setMovementMode(MovementMode.MUSIC);
                    spot.setPattern(MovePattern.CIRCLE);
                }
            }
            case RAVE -> {
                light.setColorMode(ColorMode.STROBE);
                light.setSpeed(2.5F);
                light.setIntensity(100);
                light.setOn(true);
                if (light instanceof DiscoSpotlightBlockEntity spot) {
                    spot.setMovementMode(MovementMode.MUSIC);
                    spot.setPattern(MovePattern.RANDOM);
                }
            }
            // Only this branch reads custom, so it must be non-null for CUSTOM and may be null for
            // the other scenes.
            case CUSTOM -> custom.applyTo(light);
            case RAVE_MUSIC -> {
                light.setColorMode(ColorMode.MUSIC_STROBE);
                light.setSpeed(2.5F);
                light.setIntensity(100);
                light.setOn(true);
                // Lasers are checked before spotlights, so under RAVE_MUSIC they get SCAN with a
                // 45 degree tilt.
                if (light instanceof LaserBlockEntity laser) {
                    laser.setMovementMode(MovementMode.MUSIC);
                    laser.setPattern(MovePattern.SCAN);
                    laser.setTilt(45F);
                } else if (light instanceof DiscoSpotlightBlockEntity spot) {
                    spot.setMovementMode(MovementMode.MUSIC);
                    spot.setPattern(MovePattern.RANDOM);
                }
            }
        }
    }
}
