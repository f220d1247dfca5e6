/*
 * Holds one deck channel's trim, three-band EQ, filter and FX send as an immutable record. Every
 * construction path, including network reads, NBT loads and the with-methods, goes through the
 * compact constructor, which yields knobs in 0..1 and a non-null effect. The write/read and
 * save/load pairs must keep the same field order and keys.
 */
package com.cylalix.dj;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;

public record ChannelSettings(
        float gain, float high, float mid, float low, float filter, DeckFx fx, float fxParam, float fxMix) {

    /** A neutral channel: every knob centred, FX off. */
    public static final ChannelSettings DEFAULT =
            new ChannelSettings(0.5f, 0.5f, 0.5f, 0.5f, 0.5f, DeckFx.NONE, 0.5f, 0.5f);

    public ChannelSettings {
        gain = knob(gain);
        high = knob(high);
        mid = knob(mid);
        low = knob(low);
        filter = knob(filter);
        fxParam = knob(fxParam);
        fxMix = knob(fxMix);
        if (fx == null) {
            fx = DeckFx.NONE;
        }
    }

    /**
     * Clamps finite input to 0..1 and turns NaN or infinity into the centre: 1.7 becomes 1.0, -0.2
     * becomes 0.0 and NaN becomes 0.5.
     */
    private static float knob(float v) {
        return Float.isFinite(v) ? Mth.clamp(v, 0f, 1f) : 0.5f;
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeFloat(gain);
        buf.writeFloat(high);
        buf.writeFloat(mid);
        buf.writeFloat(low);
        buf.writeFloat(filter);
        // The effect travels as its ordinal; read maps an out-of-range id to NONE through
        // DeckFx.byId, and reordering DeckFx constants changes what existing data decodes to.
        buf.writeVarInt(fx.ordinal());
        buf.writeFloat(fxParam);
        buf.writeFloat(fxMix);
    }

    /**
     * Arguments are evaluated left to right, matching the order write emits.
     */
    public static ChannelSettings read(FriendlyByteBuf buf) {
        return new ChannelSettings(
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                DeckFx.byId(buf.readVarInt()), buf.readFloat(), buf.readFloat());
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putFloat("Gain", gain);
        t.putFloat("High", high);
        t.putFloat("Mid", mid);
        t.putFloat("Low", low);
        t.putFloat("Filter", filter);
        // Stored as an int ordinal, the same form used on the network.
        t.putInt("Fx", fx.ordinal());
        t.putFloat("FxParam", fxParam);
        t.putFloat("FxMix", fxMix);
        return t;
    }

    /** Blank tag (an absent "Channel" key) loads as a neutral channel. */
    public static ChannelSettings load(CompoundTag t) {
        // A null or empty tag gives DEFAULT; a non-empty tag missing a key reads that float as 0,
        // which the constructor keeps because 0 is in range.
        if (t == null || t.isEmpty()) {
            return DEFAULT;
        }
        return new ChannelSettings(
                t.getFloat("Gain"), t.getFloat("High"), t.getFloat("Mid"), t.getFloat("Low"),
                t.getFloat("Filter"), DeckFx.byId(t.getInt("Fx")), t.getFloat("FxParam"), t.getFloat("FxMix"));
    }

    /**
     * Each with-method copies every other field and passes the new value through the constructor,
     * so it is clamped like any other.
     */
    public ChannelSettings withGain(float v) {
        return new ChannelSettings(v, high, mid, low, filter, fx, fxParam, fxMix);
    }

    public ChannelSettings withHigh(float v) {
        return new ChannelSettings(gain, v, mid, low, filter, fx, fxParam, fxMix);
    }

    public ChannelSettings withMid(float v) {
        return new ChannelSettings(gain, high, v, low, filter, fx, fxParam, fxMix);
    }

    public ChannelSettings withLow(float v) {
        return new ChannelSettings(gain, high, mid, v, filter, fx, fxParam, fxMix);
    }

    public ChannelSettings withFilter(float v) {
        return new ChannelSettings(gain, high, mid, low, v, fx, fxParam, fxMix);
    }

    public ChannelSettings withFx(DeckFx v) {
        return new ChannelSettings(gain, high, mid, low, filter, v, fxParam, fxMix);
    }

    public ChannelSettings withFxParam(float v) {
        return new ChannelSettings(gain, high, mid, low, filter, fx, v, fxMix);
    }

    public ChannelSettings withFxMix(float v) {
        return new ChannelSettings(gain, high, mid, low, filter, fx, fxParam, v);
    }
}
