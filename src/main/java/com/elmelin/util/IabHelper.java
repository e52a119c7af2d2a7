/*
 * Turns numeric in-app billing response codes into readable text through a fixed table, with a
 * fallback message for any code the table lacks.
 */
package com.elmelin.util;

/**
 * In-app billing helpers.
 */
public class IabHelper
{
    // The documented billing response codes, indexed by code.
    private static final String[] RESPONSE_DESCRIPTIONS = {
            "OK",
            "User canceled",
            "Service unavailable",
            "Billing unavailable",
            "Item unavailable",
            "Developer error",
            "Error",
            "Item already owned",
            "Item not owned"
    };

    /**
     * Returns a short description of an in-app billing response code.
     */
    public static String getResponseDesc(int code)
    {
        // Codes 0 to 8 index the table directly, e.g. 7 gives "Item already owned"; a negative or
        // larger code such as -1 gives "Unknown response code -1".
        if (code >= 0 && code < RESPONSE_DESCRIPTIONS.length)
        {
            return RESPONSE_DESCRIPTIONS[code];
        }
        return "Unknown response code " + code;
    }
}
