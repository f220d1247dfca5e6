package com.cylalix.platform;

/**
 * Punto único de acceso al {@link Platform} instalado por el cargador.
 * Cada cargador debe llamar a {@code init} antes de que el código común
 * registre nada.
 */
public final class Services {

    private static Platform platform;

    private Services() {}

    /**
     * Nothing guards a second call; the last Platform passed replaces the earlier one.
     */
    public static void init(Platform newPlatform) {
        platform = newPlatform;
    }

    /**
     * Throws instead of returning null, so a missing init fails at the first registrar lookup with
     * a clear message instead of a later NullPointerException.
     */
    public static Platform platform() {
        if (platform == null) {
            throw new IllegalStateException(
                    "DJ Nightclub: el cargador no ha instalado su Platform");
        }
        return platform;
    }
}
