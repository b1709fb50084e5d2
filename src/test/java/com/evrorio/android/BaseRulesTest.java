/*
 * Checks AccountConsoleAdapter's hint row and StringUtils' filename and email rules in the app's
 * Robolectric environment.
 */
package com.evrorio.android;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.evrorio.android.model.Console;
import com.evrorio.android.ui.AccountConsoleAdapter;
import com.evrorio.android.util.StringUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of the base classes and helpers that the screens rest on. */
public class BaseRulesTest extends AppTestCase {

    @Test
    public void hintRowStaysOutOfTheDropDownButShowsAsSelection() {
        // With a hint the count still equals the console count and the hint position equals that
        // count, so the hint sits one past the last real row.
        AccountConsoleAdapter adapter = AccountConsoleAdapter.getInstance(RuntimeEnvironment.getApplication(), "Console");
        int consoles = Console.getConsoles().size();
        assertEquals(consoles, adapter.getCount());
        assertEquals(consoles, adapter.getHintPosition());
        for (int i = 0; i < adapter.getCount(); i++) {
            // Drop-down rows 0 to count-1 show the console names in order; the hint row is never
            // drawn in the list.
            View row = adapter.getDropDownView(i, null, null);
            assertEquals(Console.getConsoles().get(i).name, ((TextView) row).getText().toString());
        }
        Spinner spinner = new Spinner(RuntimeEnvironment.getApplication());
        spinner.setAdapter(adapter);
        spinner.setSelection(adapter.getHintPosition());
        // getView at the hint position shows the hint text, so a spinner set there shows "Console"
        // as its selection.
        assertEquals("Console", ((TextView) adapter.getView(spinner.getSelectedItemPosition(), null, spinner)).getText().toString());

        AccountConsoleAdapter noHint = AccountConsoleAdapter.getInstance(RuntimeEnvironment.getApplication());
        // Without a hint the count is the same console count.
        assertEquals(consoles, noHint.getCount());
    }

    @Test
    public void activityNamesBecomeDrawableNames() {
        assertEquals("vault_of_glass", StringUtils.convertToFilename("Vault of Glass"));
        // The apostrophe, both spaces and both parentheses each become an underscore, so " ("
        // gives the double underscore and ")" the trailing one.
        assertEquals("crota_s_end__hard_", StringUtils.convertToFilename("Crota's End (Hard)"));
    }

    @Test
    public void emailsAreChecked() {
        assertTrue(StringUtils.isValidEmail("guardian@example.com"));
        assertFalse(StringUtils.isValidEmail("guardian@"));
        // A missing domain and a space in place of the at sign both fail the platform's
        // EMAIL_ADDRESS pattern.
        assertFalse(StringUtils.isValidEmail("guardian example.com"));
    }
}
