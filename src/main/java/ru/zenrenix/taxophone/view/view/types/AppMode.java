/*
 * Five modes: unspecified, fast, full at the middle or final screen, and special transport.
 */
package ru.zenrenix.taxophone.view.view.types;

/**
 * Work mode of the main menu.
 */
public enum AppMode {
    APP_IN_UNSPECIFIED_MODE,
    APP_IN_FAST_MODE,
    APP_IN_FULL_MODE_MIDDLE_SCREEN,
    APP_IN_FULL_MODE_FINAL_SCREEN,
    APP_IN_SPECIAL_TRANSPORT_MODE
}
