// Stand-in for com.lib.customedittext.CustomEditText (library not served here): only the static
// string check the app calls.
package com.lib.customedittext;

public final class CustomEditText {

    private CustomEditText() {
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
