/*
 * Reads an EditText's text with surrounding whitespace removed.
 */
package com.melvotra.wypassengergd.nav;

import android.widget.EditText;

public class EditTextUtil {

    /**
     * For example, "  abc " becomes "abc". A field holding only spaces gives an empty string.
     */
    public static String getText(EditText editText) {
        return editText.getText().toString().trim();
    }
}
