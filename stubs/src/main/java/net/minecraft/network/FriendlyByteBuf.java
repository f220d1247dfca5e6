// Stand-in for Minecraft 1.21.1 (not the real game): a netty ByteBuf with the game's encodings (VarInt/VarLong,
// UTF-8 strings with a maximum length, block positions).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import net.minecraft.core.BlockPos;

/**
 * Wraps a netty ByteBuf and forwards to it, while the game's FriendlyByteBuf extends ByteBuf
 * itself, so an instance here cannot be passed where a ByteBuf is wanted.
 */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    public int readableBytes() { return source.readableBytes(); }

    public FriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) { source.writeByte(v & 0x7F | 0x80); v >>>= 7; }
        source.writeByte(v);
        return this;
    }
    public int readVarInt() {
        int v = 0;
        for (int i = 0; ; i += 7) {
            if (i >= 35) throw new IllegalArgumentException("VarInt too big");
            byte b = source.readByte();
            v |= (b & 0x7F) << i;
            if ((b & 0x80) == 0) return v;
        }
    }
    public FriendlyByteBuf writeVarLong(long v) {
        while ((v & ~0x7FL) != 0) { source.writeByte((int) (v & 0x7F) | 0x80); v >>>= 7; }
        source.writeByte((int) v);
        return this;
    }
    public long readVarLong() {
        long v = 0;
        for (int i = 0; ; i += 7) {
            if (i >= 70) throw new IllegalArgumentException("VarLong too big");
            byte b = source.readByte();
            v |= (long) (b & 0x7F) << i;
            if ((b & 0x80) == 0) return v;
        }
    }

    public FriendlyByteBuf writeUtf(String s, int max) {
        if (s.length() > max) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + max + ")");
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        if (b.length > max * 3) throw new IllegalArgumentException("String too big (was " + b.length + " bytes encoded, max " + max * 3 + ")");
        writeVarInt(b.length);
        source.writeBytes(b);
        return this;
    }
    public String readUtf(int max) {
        int n = readVarInt();
        if (n > max * 3) throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + max * 3 + ")");
        if (n < 0) throw new IllegalArgumentException("The received encoded string buffer length is less than zero! Weird string!");
        if (n > source.readableBytes()) throw new IndexOutOfBoundsException("String of " + n + " bytes but " + source.readableBytes() + " readable");
        String s = source.readCharSequence(n, StandardCharsets.UTF_8).toString();
        if (s.length() > max) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + s.length() + " > " + max + ")");
        return s;
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) { source.writeLong(pos.asLong()); return this; }
    public BlockPos readBlockPos() { return BlockPos.of(source.readLong()); }

    public FriendlyByteBuf writeBoolean(boolean v) { source.writeBoolean(v); return this; }
    public boolean readBoolean() { return source.readBoolean(); }
    public FriendlyByteBuf writeInt(int v) { source.writeInt(v); return this; }
    public int readInt() { return source.readInt(); }
    public FriendlyByteBuf writeFloat(float v) { source.writeFloat(v); return this; }
    public float readFloat() { return source.readFloat(); }
    public FriendlyByteBuf writeBytes(byte[] b) { source.writeBytes(b); return this; }
    public FriendlyByteBuf readBytes(byte[] b) { source.readBytes(b); return this; }
}
