package com.cylalix.platform;

import java.util.List;
import java.util.function.Predicate;

/**
 * Constructor portable de la configuración del mod; cada cargador aporta
 * su implementación a través de {@code Platform.configBuilder()}.
 */
public interface ConfigBuilder {

    /**
     * Opens a nested section; the paths defined next belong to it until the matching pop.
     */
    ConfigBuilder push(String path);

    ConfigBuilder pop();

    ConfigBuilder comment(String... lines);

    ConfigValue<Integer> defineInRange(String path, int defaultValue, int min, int max);

    ConfigValue<Double> defineInRange(String path, double defaultValue, double min, double max);

    ConfigValue<Boolean> define(String path, boolean defaultValue);

    /**
     * elementValidator is applied to each list element, so it receives Object and must check the
     * type itself.
     */
    ConfigValue<List<? extends String>> defineStringList(
            String path,
            List<String> defaultList,
            Predicate<Object> elementValidator
    );

    /** Construye la spec final. */
    Object build();
}
