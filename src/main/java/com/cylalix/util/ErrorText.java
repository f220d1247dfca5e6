package com.cylalix.util;

import java.io.IOException;

/**
 * Códigos de texto traducible para los errores de lectura y descarga.
 *
 * Los errores transportan una clave con un marcador al principio —
 * {@code @clave\x01arg1\x01arg2} — para poder traducirse después según el idioma del cliente.
 */
public final class ErrorText {
    /** Separador de argumentos. */
    public static final char SEP = '\u0001';

    private ErrorText() {}

    /** Codifica una clave de traducción con sus argumentos. */
    public static String encode(String key, Object... args) {
        StringBuilder sb = new StringBuilder("@").append(key);
        for (Object arg : args) sb.append(SEP).append(arg);
        return sb.toString();
    }

    /** {@code true} si el texto es un error codificado y no un mensaje ya traducido. */
    public static boolean isEncoded(String s) {
        return s != null && s.startsWith("@dj_nightclub.");
    }

    /** Crea un error de E/S con clave codificada (mensaje plano). */
    public static IOException io(String key, Object... args) {
        return new IOException(encode(key, args));
    }

    /** Igual que {@link #io(String, Object...)}, conservando la causa. */
    public static IOException io(Throwable cause, String key, Object... args) {
        return new IOException(encode(key, args), cause);
    }
}
