// Stand-in for decoro (ru.tinkoff.decoro, not served on Maven Central): a mask that holds input and shows it
// formatted.
package ru.tinkoff.decoro;

public interface Mask {

    /**
     * Replaces the content with the given text, fitted into the slots.
     */
    void insertFront(CharSequence input);

    /**
     * The formatted text.
     */
    @Override
    String toString();
}
