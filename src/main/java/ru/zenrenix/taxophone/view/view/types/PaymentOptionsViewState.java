/*
 * A single constant, so the main screen is the only placement.
 */
package ru.zenrenix.taxophone.view.view.types;

/**
 * Where the payment options list is shown.
 */
public enum PaymentOptionsViewState {
    MAIN_SCREEN
}
