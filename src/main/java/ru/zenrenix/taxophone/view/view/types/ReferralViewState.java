/*
 * A single constant, so the menu is the only placement.
 */
package ru.zenrenix.taxophone.view.view.types;

/**
 * Where the referral code field is shown.
 */
public enum ReferralViewState {
    IN_MENU
}
