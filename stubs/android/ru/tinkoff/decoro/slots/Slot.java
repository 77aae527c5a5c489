// Stand-in for decoro (ru.tinkoff.decoro, not served on Maven Central): one position of a mask: either a
// fixed character that is always written there, or a place that takes one character of input.
package ru.tinkoff.decoro.slots;

public class Slot {

    public interface Validator {
        boolean accepts(char c);
    }

    private final Character hardcoded;
    private final Validator validator;

    private Slot(Character hardcoded, Validator validator) {
        this.hardcoded = hardcoded;
        this.validator = validator;
    }

    public static Slot hardcoded(char c) {
        return new Slot(c, null);
    }

    public static Slot input(Validator validator) {
        return new Slot(null, validator);
    }

    public boolean isHardcoded() {
        return hardcoded != null;
    }

    public char getHardcodedChar() {
        return hardcoded;
    }

    public boolean accepts(char c) {
        return hardcoded == null && (validator == null || validator.accepts(c));
    }
}
