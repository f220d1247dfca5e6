package com.cylalix.util;

import com.cylalix.platform.Services;

import java.util.function.Supplier;

/** Pequeñas utilidades de separación cliente/servidor. */
public final class Sides {
    private Sides() {}

    /**
     * Ejecuta {@code code} solo en el cliente; en otro caso el proveedor no llega a evaluarse.
     */
    public static void runOnClient(Supplier<Runnable> code) {
        // Taking a Supplier means the Runnable is built only after the client check passes.
        if (Services.platform().isClient()) {
            code.get().run();
        }
    }
}
