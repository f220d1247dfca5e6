package com.cylalix.client.gui;

import com.cylalix.util.ErrorText;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Paleta y primitivas de dibujo del tema neón de todo el mod. */
public final class Theme {

    /** Fondo de pantalla y paneles. */
    public static final int BACKDROP = 0xC0080910;
    public static final int PANEL = 0xF0161922;
    public static final int PANEL_INNER = 0xFF1D2130;
    public static final int PANEL_DARK = 0xFF10121A;

    public static final int BORDER = 0xFF343A4C;
    public static final int BORDER_LIGHT = 0xFF4A5268;

    public static final int TEXT = 0xFFE8ECF4;
    public static final int TEXT_DIM = 0xFF8A93A6;

    /** Acentos neón. */
    public static final int CYAN = 0xFF00E5FF;
    public static final int MAGENTA = 0xFFFF28C8;
    public static final int LIME = 0xFF7CFF50;
    public static final int ORANGE = 0xFFFF9A1E;
    public static final int RED = 0xFFFF4050;
    public static final int YT_RED = 0xFFFF2A2A;
    public static final int YELLOW = 0xFFFFE14D;

    private Theme() {
    }

    /**
     * Texto de error: los errores codificados se resuelven como traducción con sus argumentos;
     * lo que no va codificado se muestra literal.
     */
    public static Component errorText(String s) {
        if (!ErrorText.isEncoded(s)) {
            return Component.literal(s == null ? "" : s);
        }
        String[] parts = s.substring(1).split(String.valueOf(ErrorText.SEP), -1);
        return Component.translatable(parts[0],
                (Object[]) Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Color de acento según el número de deck (0 = cian, el resto = magenta). */
    public static int deckAccent(int deck) {
        return deck == 0 ? CYAN : MAGENTA;
    }

    /** Panel neón con borde. */
    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, PANEL);
        g.renderOutline(x, y, w, h, BORDER);
    }

    /**
     * Activa el recorte tras transformar las coordenadas de GUI con la matriz actual de la
     * pila de transformaciones.
     */
    public static void scissor(GuiGraphics g, int x0, int y0, int x1, int y1) {
        Matrix4f m = g.pose().last().pose();
        Vector3f a = m.transformPosition(x0, y0, 0, new Vector3f());
        Vector3f b = m.transformPosition(x1, y1, 0, new Vector3f());
        g.enableScissor((int) Math.floor(Math.min(a.x, b.x)), (int) Math.floor(Math.min(a.y, b.y)),
                (int) Math.ceil(Math.max(a.x, b.x)), (int) Math.ceil(Math.max(a.y, b.y)));
    }

    /** Hueco hundido. */
    public static void inset(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, PANEL_DARK);
        g.fill(x, y, x + w, y + 1, 0xFF0A0B10);
        g.fill(x, y + h - 1, x + w, y + h, BORDER);
    }

    /** Línea horizontal con brillo. */
    public static void glowLine(GuiGraphics g, int x0, int y, int x1, int color) {
        g.fill(x0, y - 1, x1, y + 2, withAlpha(color, 0x30));
        g.fill(x0, y, x1, y + 1, color);
    }

    /** Cambia el canal alfa de un color RGB. */
    public static int withAlpha(int color, int alpha) {
        return (alpha << 24) | (color & 0xFFFFFF);
    }

    /** Mezcla lineal entre dos colores ARGB. */
    public static int mix(int a, int b, float t) {
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF, aa = (a >>> 24);
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF, ba = (b >>> 24);
        int r = (int) (ar + (br - ar) * t);
        int g = (int) (ag + (bg - ag) * t);
        int bl = (int) (ab + (bb - ab) * t);
        int al = (int) (aa + (ba - aa) * t);
        return (al << 24) | (r << 16) | (g << 8) | bl;
    }

    /** Formatea milisegundos como m:ss o h:mm:ss. */
    public static String formatTime(long ms) {
        if (ms < 0) return "--:--";
        long s = ms / 1000;
        long h = s / 3600;
        if (h > 0) return String.format("%d:%02d:%02d", h, s / 60 % 60, s % 60);
        return String.format("%d:%02d", s / 60, s % 60);
    }

    /** Formatea un tamaño en bytes. */
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
