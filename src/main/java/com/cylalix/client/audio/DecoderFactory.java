package com.cylalix.client.audio;

import com.cylalix.util.ErrorText;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Elige el decodificador por los bytes mágicos del encabezado y nunca por la
 * extensión. Los formatos sin decodificador en el mod (AAC/MP4, páginas web)
 * dan un mensaje de error específico.
 */
public final class DecoderFactory {

    private DecoderFactory() {
    }

    /**
     * Reads at most 12 header bytes. Fewer than 4 counts as an empty file. Ogg, then WAV, then MP3
     * are tried in that order.
     */
    public static AudioDecoder open(Path path) throws IOException {
        byte[] head = new byte[12];
        int n;
        try (InputStream in = Files.newInputStream(path)) {
            n = in.readNBytes(head, 0, head.length);
        }
        if (n < 4) throw ErrorText.io("dj_nightclub.err.empty_file");
        if (OggDecoder.looksLikeOgg(head)) return new OggDecoder(path);
        if (WavDecoder.looksLikeWav(head)) return new WavDecoder(path);
        if (Mp3Decoder.looksLikeMp3(head)) return new Mp3Decoder(path);
        if (Mp3Decoder.looksLikeAdts(head)
                || (n >= 8 && head[4] == 'f' && head[5] == 't' && head[6] == 'y' && head[7] == 'p')) {
            throw ErrorText.io("dj_nightclub.err.aac");
        }
        // A leading '<', or '<' after a three-byte prefix starting with 0xEF, is taken as a text
        // page.
        if (n >= 5 && (head[0] == '<'
                || (head[0] == (byte) 0xEF && head[3] == '<'))) {
            throw ErrorText.io("dj_nightclub.err.web_page");
        }
        throw ErrorText.io("dj_nightclub.err.unknown_format");
    }
}
