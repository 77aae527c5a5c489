// Stand-in for decoro (ru.tinkoff.decoro, not served on Maven Central): fits text into slots.
// Input is read from the front: a character equal to the next fixed character is taken as it,
// otherwise fixed characters are stepped over and the character goes into the next input slot
// that accepts it (characters no slot accepts are dropped). The formatted text ends after the
// last filled input slot or the last fixed character that the input itself contained, so
// "+7 (" stays as typed and deleting a fixed character works.
package ru.tinkoff.decoro;

import ru.tinkoff.decoro.slots.Slot;

public class MaskImpl implements Mask {

    private final Slot[] slots;
    private final boolean terminated;
    private final StringBuilder formatted = new StringBuilder();

    protected MaskImpl(Slot[] slots, boolean terminated) {
        this.slots = slots.clone();
        this.terminated = terminated;
    }

    /**
     * Takes no more input than the slots hold.
     */
    public static MaskImpl createTerminated(Slot[] slots) {
        return new MaskImpl(slots, true);
    }

    /**
     * The last slot repeats, so input never runs out of room.
     */
    public static MaskImpl createNonTerminated(Slot[] slots) {
        return new MaskImpl(slots, false);
    }

    @Override
    public void insertFront(CharSequence input) {
        formatted.setLength(0);
        if (slots.length == 0 || input == null) {
            return;
        }
        StringBuilder pending = new StringBuilder();
        int slotIndex = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            while (true) {
                Slot slot = slotAt(slotIndex);
                if (slot == null) {
                    return;
                }
                if (slot.isHardcoded()) {
                    pending.append(slot.getHardcodedChar());
                    slotIndex++;
                    if (slot.getHardcodedChar() == c) {
                        // The input itself wrote this fixed character, so it is shown.
                        formatted.append(pending);
                        pending.setLength(0);
                        break;
                    }
                } else {
                    if (slot.accepts(c)) {
                        formatted.append(pending).append(c);
                        pending.setLength(0);
                        slotIndex++;
                    }
                    break;
                }
            }
        }
    }

    private Slot slotAt(int index) {
        if (index < slots.length) {
            return slots[index];
        }
        return terminated ? null : slots[slots.length - 1];
    }

    @Override
    public String toString() {
        return formatted.toString();
    }
}
