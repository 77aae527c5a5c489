// Stand-in for decoro (ru.tinkoff.decoro, not served on Maven Central): reads a mask written as text: each
// '_' becomes a slot for one digit, every other character a fixed character.
package ru.tinkoff.decoro.parser;

import ru.tinkoff.decoro.slots.Slot;

public class UnderscoreDigitSlotsParser {

    public Slot[] parseSlots(CharSequence rawMask) {
        Slot[] slots = new Slot[rawMask.length()];
        for (int i = 0; i < rawMask.length(); i++) {
            char c = rawMask.charAt(i);
            slots[i] = c == '_' ? Slot.input(Character::isDigit) : Slot.hardcoded(c);
        }
        return slots;
    }
}
