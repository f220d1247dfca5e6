package com.cylalix.light;

import com.cylalix.block.entity.ColoredLightBlockEntity;
import com.cylalix.block.entity.DiscoSpotlightBlockEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;

/**
 * Estilo completo de una luz, serializable por red. Todas las luces usan la parte
 * comun; los {@link DiscoSpotlightBlockEntity} aplican ademas movimiento, patron
 * y orientacion. Se usa, entre otros, para el ambiente {@code CUSTOM}.
 */
public record LightConfig(boolean on, int color, int intensity, ColorMode colorMode,
                          float speed, MovementMode movement, MovePattern pattern,
                          float pan, float tilt, float beamWidth, int variant) {

    /** Limites de los valores, usados en la normalizacion. */
    public static final int MIN_INTENSITY = 0;
    public static final int MAX_INTENSITY = 100;
    public static final float MIN_SPEED = 0.05F;
    public static final float MAX_SPEED = 4.0F;
    public static final float MAX_TILT = 80F;
    public static final float MIN_BEAM_WIDTH = 2F;
    public static final float MAX_BEAM_WIDTH = 25F;
    /** Tope del numero de luz (1..999, tres digitos). */
    public static final int MAX_NUMBER = 999;
    /** Tope de la variante. */
    public static final int MAX_VARIANT = 16;

    public LightConfig {
        // Drops any alpha bits, so equal colors compare equal.
        color &= 0xFFFFFF;
        // Normalizacion defensiva: corrige rangos invalidos, NaN y nulos de cualquier origen (red/codigo).
        intensity = Mth.clamp(intensity, MIN_INTENSITY, MAX_INTENSITY);
        speed = sanitize(speed, MIN_SPEED, MAX_SPEED, 1F);
        // Pan is clamped to ±360 and then wrapped into -180..180; for example, 270 becomes -90.
        pan = Mth.wrapDegrees(sanitize(pan, -360F, 360F, 0F));
        tilt = sanitize(tilt, 0F, MAX_TILT, 30F);
        beamWidth = sanitize(beamWidth, MIN_BEAM_WIDTH, MAX_BEAM_WIDTH, 8F);
        if (colorMode == null) {
            colorMode = ColorMode.FIXED;
        }
        if (movement == null) {
            movement = MovementMode.AUTO;
        }
        if (pattern == null) {
            pattern = MovePattern.SWEEP;
        }
        // Variant is kept in 0..16.
        variant = Mth.clamp(variant, 0, MAX_VARIANT);
    }

    /** Constructor sin variant (queda en 0). */
    public LightConfig(boolean on, int color, int intensity, ColorMode colorMode, float speed,
                       MovementMode movement, MovePattern pattern, float pan, float tilt, float beamWidth) {
        this(on, color, intensity, colorMode, speed, movement, pattern, pan, tilt, beamWidth, 0);
    }

    /** Normaliza un float: NaN/Inf caen al valor por defecto *antes* del clamp (que propagaria el NaN). */
    private static float sanitize(float v, float min, float max, float def) {
        if (Float.isNaN(v) || Float.isInfinite(v)) {
            return def;
        }
        return Mth.clamp(v, min, max);
    }

    /** Captura el estilo actual de una luz. */
    public static LightConfig of(ColoredLightBlockEntity light) {
        // For other lights, the movement fields take the same defaults the constructor uses for
        // bad values.
        if (light instanceof DiscoSpotlightBlockEntity s) {
            return new LightConfig(s.isOn(), s.getColor(), s.getIntensity(), s.getColorMode(),
                    s.getSpeed(), s.getMovementMode(), s.getPattern(), s.getPan(), s.getTilt(),
                    s.getBeamWidth(), s.getVariant());
        }
        // No-heads: se captura la orientación por defecto (sin efecto sobre otras familias).
        return new LightConfig(light.isOn(), light.getColor(), light.getIntensity(),
                light.getColorMode(), light.getSpeed(), MovementMode.AUTO, MovePattern.SWEEP,
                0F, 30F, 8F, light.getVariant());
    }

    /** Aplica este estilo a una luz. */
    public void applyTo(ColoredLightBlockEntity light) {
        light.setOn(on);
        light.setColor(color);
        light.setIntensity(intensity);
        light.setColorMode(colorMode);
        light.setSpeed(speed);
        light.setVariant(variant);
        // Variant applies to every light. Movement, pan, tilt and beam width apply only to
        // spotlights.
        if (light instanceof DiscoSpotlightBlockEntity s) {
            s.setMovementMode(movement);
            s.setPattern(pattern);
            s.setPan(pan);
            s.setTilt(tilt);
            s.setBeamWidth(beamWidth);
        }
    }

    /**
     * The field order here must match read() exactly. Enums travel as ordinals, so reordering
     * their constants changes the meaning on the wire.
     */
    public void write(FriendlyByteBuf buf) {
        buf.writeBoolean(on);
        buf.writeInt(color);
        buf.writeVarInt(intensity);
        buf.writeVarInt(colorMode.ordinal());
        buf.writeFloat(speed);
        buf.writeVarInt(movement.ordinal());
        buf.writeVarInt(pattern.ordinal());
        buf.writeFloat(pan);
        buf.writeFloat(tilt);
        buf.writeFloat(beamWidth);
        buf.writeVarInt(variant);
    }

    public static LightConfig read(FriendlyByteBuf buf) {
        // Reading goes through the canonical constructor, so values from the network are
        // normalized. Unknown enum ids fall back through byId.
        return new LightConfig(buf.readBoolean(), buf.readInt(), buf.readVarInt(),
                ColorMode.byId(buf.readVarInt()), buf.readFloat(),
                MovementMode.byId(buf.readVarInt()), MovePattern.byId(buf.readVarInt()),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readVarInt());
    }

    /** Mismo estilo pero con el interruptor forzado. */
    public LightConfig withOn(boolean value) {
        // Goes back through normalization, which leaves the already normalized values unchanged.
        return new LightConfig(value, color, intensity, colorMode, speed, movement, pattern,
                pan, tilt, beamWidth, variant);
    }
}
