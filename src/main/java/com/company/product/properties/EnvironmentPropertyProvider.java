/*
 * Provides typed lookups of configuration keys on top of whatever Spring Environment the
 * implementing class returns from getEnvironment, so each default method is a thin wrapper over
 * Environment.getProperty. Overloads without a default delegate to the ones with a default,
 * supplying false, 0, 0L or an empty String array, and those in turn delegate to the generic typed
 * lookup.
 */
package com.company.product.properties;

import java.util.concurrent.TimeUnit;

import org.springframework.core.env.EnvironmentCapable;

public interface EnvironmentPropertyProvider extends EnvironmentCapable {

    default String getEnvironmentProperty(String key) {
        return getEnvironment().getProperty(key);
    }

    default String getEnvironmentProperty(String key, String defaultValue) {
        return getEnvironment().getProperty(key, defaultValue);
    }

    /**
     * Returns null when the key is absent; a present value that Spring cannot convert to
     * targetType makes the call throw a ConversionFailedException instead of returning a fallback.
     */
    default <T> T getEnvironmentProperty(String key, Class<T> targetType) {
        return getEnvironment().getProperty(key, targetType);
    }

    default <T> T getEnvironmentProperty(String key, Class<T> targetType, T defaultValue) {
        return getEnvironment().getProperty(key, targetType, defaultValue);
    }

    default Boolean getBooleanEnvironmentProperty(String key, Boolean defaultValue) {
        return getEnvironmentProperty(key, Boolean.class, defaultValue);
    }

    default Boolean getBooleanEnvironmentProperty(String key) {
        return getBooleanEnvironmentProperty(key, false);
    }

    default Integer getIntegerEnvironmentProperty(String key, Integer defaultValue) {
        return getEnvironmentProperty(key, Integer.class, defaultValue);
    }

    default Integer getIntegerEnvironmentProperty(String key) {
        return getIntegerEnvironmentProperty(key, 0);
    }

    /**
     * Spring's conversion splits a single string value on commas, so a value of a,b yields a
     * two-element array; the default is used when the lookup yields null, such as when the key is
     * missing.
     */
    default String[] getStringEnvironmentProperties(String key, String[] defaultValue) {
        return getEnvironmentProperty(key, String[].class, defaultValue);
    }

    default String[] getStringEnvironmentProperties(String key) {
        return getStringEnvironmentProperties(key, new String[0]);
    }

    default Integer[] getIntegerEnvironmentProperties(String key, Integer[] defaultValue) {
        return getEnvironmentProperty(key, Integer[].class, defaultValue);
    }

    default Integer[] getIntegerArrayEnvironmentProperty(String key, Integer[] defaultValue) {
        return getEnvironmentProperty(key, Integer[].class, defaultValue);
    }

    default Long getLongEnvironmentProperty(String key, Long defaultValue) {
        return getEnvironmentProperty(key, Long.class, defaultValue);
    }

    default Long getLongEnvironmentProperty(String key) {
        return getLongEnvironmentProperty(key, 0L);
    }

    default TimeUnit getTimeUnitEnvironmentProperty(String key, TimeUnit defaultValue) {
        return getEnvironmentProperty(key, TimeUnit.class, defaultValue);
    }

}
