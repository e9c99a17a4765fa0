/*
 * Reformats the whole field after every edit: it strips the dashes, puts one before each further
 * group of four characters and writes the text back only when it differs.
 */
package dorvivel.com.dorvivel;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Groups a typed serial key by four characters with dashes: XXXX-XXXX-XXXX.
 */
class FourDigitCardFormatWatcher implements TextWatcher {

    /**
     * s.replace fires afterTextChanged again; while this flag is set that nested call returns at
     * once, so the watcher cannot recurse.
     */
    private boolean formatting;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        // "ABCDE" becomes "ABCD-E", and a pasted "AB-CDEF" becomes "ABCD-EF".
        String characters = s.toString().replace("-", "");
        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < characters.length(); i++) {
            if (i > 0 && i % 4 == 0) {
                grouped.append('-');
            }
            grouped.append(characters.charAt(i));
        }
        // Text that is already grouped is left alone, so no needless edit reaches the field.
        if (!grouped.toString().equals(s.toString())) {
            formatting = true;
            s.replace(0, s.length(), grouped);
            formatting = false;
        }
    }
}
