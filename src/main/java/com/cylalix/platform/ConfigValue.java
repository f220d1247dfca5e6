package com.cylalix.platform;

import java.util.function.Supplier;

/**
 * Un valor de configuración ya definido.
 */
public interface ConfigValue<T> extends Supplier<T> {

    /**
     * Declared again from Supplier so a ConfigValue can be passed wherever a Supplier is expected.
     */
    @Override
    T get();

    void set(T value);

    void save();
}
