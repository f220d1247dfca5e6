package com.cylalix.dj;

import java.util.Locale;
import java.util.Set;

/**
 * Ids de pistas locales: rutas relativas a la carpeta de música separadas por "/". Puro; se usa
 * también en el servidor para validar lo que llega por red.
 */
public final class TrackIds {
    /** Extensiones con decodificador (minúsculas, sin punto). */
    public static final Set<String> SUPPORTED_EXTENSIONS = Set.of("ogg", "mp3", "wav");
    /** Tope de longitud de una id; LibraryFiles lo comunica como path_long. */
    private static final int MAX_LENGTH = 256;

    private TrackIds() {}

    /** Extensión en minúsculas del último segmento, o "" si no tiene. */
    public static String extension(String nameOrId) {
        String name = nameOrId.substring(nameOrId.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** Ruta relativa sin escapes posibles y con un formato que sabemos decodificar. */
    public static boolean isValid(String id) {
        if (id == null || id.isEmpty() || id.length() > MAX_LENGTH || id.startsWith("/")) return false;
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (c < 0x20 || c == 0x7F || c == '\\' || c == ':') return false;
        }
        // The -1 limit keeps trailing empty segments, so "a/" and "a//b" are refused.
        for (String segment : id.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) return false;
        }
        return SUPPORTED_EXTENSIONS.contains(extension(id));
    }

    /** Último segmento sin extensión: "set/intro.ogg" da "intro". */
    public static String displayName(String id) {
        String name = id.substring(id.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }
}
