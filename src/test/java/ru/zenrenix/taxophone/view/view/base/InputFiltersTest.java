/*
 * Types chunks into a real EditText through a single filter and reads back what stays. This checks
 * that DigitsAndSeparatorsFilter and ConfigurableSeparatorsFilter keep or drop each appended chunk
 * as a whole.
 */
package ru.zenrenix.taxophone.view.view.base;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Requirement values are typed into fields that take digits and separators only. */
@RunWith(RobolectricTestRunner.class)
public class InputFiltersTest {

    private static String type(InputFilter filter, String... chunks) {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setFilters(new InputFilter[]{filter});
        for (String chunk : chunks) {
            // Each append reaches the filter as one unit, which is why a chunk is kept or dropped
            // whole.
            field.append(chunk);
        }
        return field.getText().toString();
    }

    @Test
    public void digitsAndSeparatorsPassAndAChunkWithALetterIsDropped() {
        // "7a" adds nothing, not even its 7, because the chunk contains a letter.
        assertEquals("12 3,5", type(new DigitsAndSeparatorsFilter(), "12 3", ",5", "7a"));
    }

    @Test
    public void configuredSeparatorsReplaceTheDefaults() {
        ConfigurableSeparatorsFilter filter = new ConfigurableSeparatorsFilter();
        filter.setSeparators("/");
        // Once "/" is set, the default separators are gone: " 3" and "-4" are both dropped.
        assertEquals("1/2", type(filter, "1/2", " 3", "-4"));
        // With null, no separator is allowed at all, so "/6" is dropped and only "5" stays.
        filter.setSeparators(null);
        assertEquals("5", type(filter, "5", "/6"));
    }
}
