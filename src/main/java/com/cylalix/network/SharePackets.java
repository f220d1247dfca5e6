/*
 * Moves a music file between players through the server in pieces of at most 30,000 bytes,
 * identified by a hash. The server asks the source client for a file with RequestUpload, and that
 * client answers with UploadChunk packets. A receiving client asks with RequestDownload, and the
 * server answers with DownloadChunk packets. The handlers only route to ShareServer on the server
 * and to ShareClient on the client. Every decoder checks the hash and chunk length while reading,
 * so malformed input throws in decode and that packet's handler never runs.
 */
package com.cylalix.network;

import com.cylalix.client.share.ShareClient;
import com.cylalix.share.ShareServer;
import com.cylalix.share.SharedTracks;
import com.cylalix.util.Sides;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Transferencia de música entre jugadores a través del servidor, en trozos.
 */
public final class SharePackets {

    private SharePackets() {}

    /**
     * Reads the VarInt length that encode writes before the bytes; a negative length or one over
     * 30000, such as 30001, throws before the array is allocated.
     */
    private static byte[] readChunk(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        if (n < 0 || n > 30000) throw new IllegalArgumentException("Trozo demasiado grande: " + n);
        byte[] b = new byte[n];
        buf.readBytes(b);
        return b;
    }

    private static String readHash(FriendlyByteBuf buf) {
        // readUtf(64) limits the string to 64 characters, and then SharedTracks.isValidHash must
        // accept it or decoding throws.
        String h = buf.readUtf(64);
        if (!SharedTracks.isValidHash(h)) throw new IllegalArgumentException("Huella no válida");
        return h;
    }

    /** Servidor → cliente origen: «envíame este archivo». */
    public record RequestUpload(String hash) implements ModPacket {

        @Override
        public void encode(FriendlyByteBuf buf) {
            buf.writeUtf(hash, 64);
        }

        public static RequestUpload decode(FriendlyByteBuf buf) {
            return new RequestUpload(readHash(buf));
        }

        @Override
        public void handle(PacketContext ctx) {
            Sides.runOnClient(() -> () -> ShareClient.onUploadRequested(hash));
        }
    }

    /** Cliente origen → servidor: un trozo del archivo. */
    public record UploadChunk(String hash, long total, long offset, byte[] data) implements ModPacket {

        @Override
        public void encode(FriendlyByteBuf buf) {
            buf.writeUtf(hash, 64);
            // total and offset go out as VarLongs, and the length-then-bytes layout that follows
            // is what readChunk expects.
            buf.writeVarLong(total);
            buf.writeVarLong(offset);
            buf.writeVarInt(data.length);
            buf.writeBytes(data);
        }

        public static UploadChunk decode(FriendlyByteBuf buf) {
            return new UploadChunk(readHash(buf), buf.readVarLong(), buf.readVarLong(), readChunk(buf));
        }

        @Override
        public void handle(PacketContext ctx) {
            ServerPlayer p = ctx.sender();
            // Only these two checks happen here; the whole record, data included, goes to
            // ShareServer.
            if (p == null || total <= 0 || offset < 0) return;
            ShareServer.onUploadChunk(p, this);
        }
    }

    /** Cliente destino → servidor: «dame este archivo». */
    public record RequestDownload(String hash) implements ModPacket {

        @Override
        public void encode(FriendlyByteBuf buf) {
            buf.writeUtf(hash, 64);
        }

        public static RequestDownload decode(FriendlyByteBuf buf) {
            return new RequestDownload(readHash(buf));
        }

        @Override
        public void handle(PacketContext ctx) {
            ServerPlayer p = ctx.sender();
            // Requests without a sender are ignored; the hash was already validated during decode.
            if (p != null) ShareServer.onDownloadRequest(p, hash);
        }
    }

    /** Servidor → cliente destino: un trozo del archivo. */
    public record DownloadChunk(String hash, long total, long offset, byte[] data) implements ModPacket {

        @Override
        public void encode(FriendlyByteBuf buf) {
            buf.writeUtf(hash, 64);
            buf.writeVarLong(total);
            buf.writeVarLong(offset);
            buf.writeVarInt(data.length);
            buf.writeBytes(data);
        }

        public static DownloadChunk decode(FriendlyByteBuf buf) {
            return new DownloadChunk(readHash(buf), buf.readVarLong(), buf.readVarLong(), readChunk(buf));
        }

        @Override
        public void handle(PacketContext ctx) {
            // Runs on the client through Sides, and total and offset reach ShareClient exactly as
            // decoded.
            Sides.runOnClient(() -> () -> ShareClient.onDownloadChunk(hash, total, offset, data));
        }
    }
}
