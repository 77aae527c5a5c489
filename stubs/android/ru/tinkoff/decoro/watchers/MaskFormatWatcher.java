// Stand-in for decoro (ru.tinkoff.decoro, not served on Maven Central): a FormatWatcher with a fixed mask.
package ru.tinkoff.decoro.watchers;

import ru.tinkoff.decoro.Mask;

public class MaskFormatWatcher extends FormatWatcher {

    private final Mask mask;

    public MaskFormatWatcher(Mask mask) {
        this.mask = mask;
    }

    @Override
    protected Mask getMask() {
        return mask;
    }
}
