package com.cylalix.light;

import net.minecraft.util.Mth;

/**
 * Utilidades de color: nombres frecuentes y conversiones. Los colores se guardan
 * en RGB; HSV se usa para construir y leer colores.
 */
public final class LightColors {

    public static final int RED = 0xFF2020;
    public static final int GREEN = 0x20FF40;
    public static final int BLUE = 0x2050FF;
    public static final int PURPLE = 0xA020FF;
    public static final int CYAN = 0x00E5FF;
    public static final int MAGENTA = 0xFF20C8;
    public static final int YELLOW = 0xFFD020;
    public static final int ORANGE = 0xFF8010;
    public static final int WHITE = 0xFFFFFF;

    /** Colores rápidos predefinidos. */
    public static final int[] PRESETS = {
            RED, ORANGE, YELLOW, GREEN, CYAN, BLUE, PURPLE, MAGENTA, WHITE
    };

    private LightColors() {}

    /** Construye un color RGB desde HSV (h, s, v en 0..1). */
    public static int hsvToRgb(float h, float s, float v) {
        // Wraps the hue into 0..1, negatives included (-0.25 becomes 0.75). The mask drops the
        // alpha byte.
        return Mth.hsvToRgb(((h % 1F) + 1F) % 1F, Mth.clamp(s, 0F, 1F),
                Mth.clamp(v, 0F, 1F)) & 0xFFFFFF;
    }

    /** Convierte un RGB en {h, s, v}. */
    public static float[] rgbToHsv(int rgb) {
        float r = ((rgb >> 16) & 0xFF) / 255F;
        float g = ((rgb >> 8) & 0xFF) / 255F;
        float b = (rgb & 0xFF) / 255F;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float d = max - min;
        float h;
        if (d == 0F) {
            h = 0F;
        } else if (max == r) {
            // When red is the maximum, the hue can come out negative; the check below corrects it.
            h = ((g - b) / d) / 6F;
        } else if (max == g) {
            h = ((b - r) / d + 2F) / 6F;
        } else {
            h = ((r - g) / d + 4F) / 6F;
        }
        if (h < 0F) {
            h += 1F;
        }
        // Black gets saturation 0 instead of dividing by zero.
        return new float[]{h, max == 0F ? 0F : d / max, max};
    }

    /**
     * Convierte un color de tinte (p. ej. wool/banner/teñido) en un color de luz.
     * Conserva el matiz pero sube la saturacion y el brillo al maximo; un tinte
     * casi sin saturacion da un gris de al menos 35% de brillo.
     */
    public static int fromDye(int dyeArgb) {
        // Ignores alpha, so ARGB and plain RGB inputs behave the same.
        float[] hsv = rgbToHsv(dyeArgb & 0xFFFFFF);
        if (hsv[1] < 0.15F) {
            return hsvToRgb(0F, 0F, Math.max(hsv[2], 0.35F));
        }
        // Example: saturation 0.4 becomes 0.4*1.25+0.10 = 0.6, while saturation 0.8 gives 1.1 and
        // is capped at 1.
        return hsvToRgb(hsv[0], Math.min(1F, hsv[1] * 1.25F + 0.10F), 1F);
    }

    /** Convierte RGB a texto "#RRGGBB". */
    public static String toHex(int rgb) {
        return String.format("#%06X", rgb & 0xFFFFFF);
    }

    /** Interpreta un texto hexadecimal ("#RRGGBB" o "RRGGBB"); devuelve -1 si no es valido. */
    public static int parseHex(String s) {
        // -1 never clashes with a valid color, since every color lies in 0..0xFFFFFF.
        if (s == null) {
            return -1;
        }
        String t = s.trim();
        if (t.startsWith("#")) {
            t = t.substring(1);
        }
        // Six hex digits exactly: parseInt alone would also take a leading sign.
        if (!t.matches("[0-9A-Fa-f]{6}")) {
            return -1;
        }
        try {
            return Integer.parseInt(t, 16) & 0xFFFFFF;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
