// Stand-in for decoro (ru.tinkoff.decoro, not served on Maven Central): ready-made slot sets.
package ru.tinkoff.decoro.slots;

public final class PredefinedSlots {

    /**
     * One slot that takes any character.
     */
    public static final Slot[] SINGLE_SLOT = new Slot[]{Slot.input(null)};

    private PredefinedSlots() {
    }
}
