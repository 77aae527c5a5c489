/*
 * Two heights: the normal bar and an increased one.
 */
package ru.zenrenix.taxophone.view.view.types;

/**
 * Height of the top bar.
 */
public enum TopBarHeightType {
    NORMAL,
    INCREASED
}
