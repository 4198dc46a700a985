package com.draratia.android.common.autocomplete;

/**
 * One suggestion for the typed text, with the number of listings it finds.
 */
public class AutoCompleteItemData {
    public String suggestion;
    public int number;
}
