package com.cylalix.block.entity;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Índice de BlockEntities de luz, mesas de DJ e máquinas pirotécnicas, mantido por
 * {@link SyncedBlockEntity}. Evita que os efeitos precisem escanear o mundo inteiro; os conjuntos
 * são concorrentes e expostos apenas para leitura.
 */
public final class ClientTrackedBlockEntities {
    private ClientTrackedBlockEntities() {}

    private static final Set<ColoredLightBlockEntity> LIGHTS = ConcurrentHashMap.newKeySet();
    private static final Set<DJTableBlockEntity> TABLES = ConcurrentHashMap.newKeySet();
    private static final Set<PyroMachineBlockEntity> PYRO = ConcurrentHashMap.newKeySet();

    static void add(SyncedBlockEntity be) {
        // The checks are independent. A subclass such as DiscoBallBlockEntity lands in LIGHTS
        // because it is a ColoredLightBlockEntity.
        if (be instanceof ColoredLightBlockEntity light) LIGHTS.add(light);
        if (be instanceof DJTableBlockEntity table) TABLES.add(table);
        if (be instanceof PyroMachineBlockEntity pyro) PYRO.add(pyro);
    }

    static void remove(SyncedBlockEntity be) {
        // Removes from every set unconditionally. Removing an absent entry does nothing.
        LIGHTS.remove(be);
        TABLES.remove(be);
        PYRO.remove(be);
    }

    public static Set<ColoredLightBlockEntity> lights() {
        // Read-only live views. Backing sets are concurrent, so iterating while entries are added
        // or removed does not throw.
        return Collections.unmodifiableSet(LIGHTS);
    }

    public static Set<DJTableBlockEntity> tables() {
        return Collections.unmodifiableSet(TABLES);
    }

    public static Set<PyroMachineBlockEntity> pyro() {
        return Collections.unmodifiableSet(PYRO);
    }

    /** Limpa o índice. */
    public static void clear() {
        LIGHTS.clear();
        TABLES.clear();
        PYRO.clear();
    }
}
