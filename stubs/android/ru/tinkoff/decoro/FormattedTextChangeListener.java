// Stand-in for decoro (ru.tinkoff.decoro, not served on Maven Central): told about formatting done by a
// FormatWatcher.
package ru.tinkoff.decoro;

import ru.tinkoff.decoro.watchers.FormatWatcher;

public interface FormattedTextChangeListener {

    /**
     * Called before a change is formatted; true leaves the change unformatted.
     */
    boolean beforeFormatting(String oldValue, String newValue);

    /**
     * Called after formatting with the formatted text now in the view.
     */
    void onTextFormatted(FormatWatcher formatter, String newFormattedText);
}
