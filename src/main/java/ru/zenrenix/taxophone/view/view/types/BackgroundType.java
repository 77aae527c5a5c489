/*
 * Four top bar backgrounds, including white and dark transparent.
 */
package ru.zenrenix.taxophone.view.view.types;

/**
 * Background style of the top bar.
 */
public enum BackgroundType {
    ACCENT,
    SECONDARY_ACCENT,
    WHITE,
    DARK_TRANSPARENT
}
