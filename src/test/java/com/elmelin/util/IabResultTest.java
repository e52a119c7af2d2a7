/*
 * Pins how IabResult builds its message from a response code and optional text, and that only code
 * 0 counts as success.
 */
package com.elmelin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IabResultTest {
    @Test
    public void messageCarriesTheResponseDescriptionAndOnlyZeroSucceeds() {
        IabResult ok = new IabResult(0, null);
        assertEquals("OK", ok.getMessage());
        assertTrue(ok.isSuccess());

        IabResult owned = new IabResult(7, "Buying");
        assertEquals("Buying (response: Item already owned)", owned.getMessage());
        assertTrue(owned.isFailure());

        // -1 lies outside the description table, and the blank text adds nothing, so the message
        // is the description alone.
        IabResult negative = new IabResult(-1, " ");
        assertEquals("Unknown response code -1", negative.getMessage());
        assertFalse(negative.isSuccess());
    }
}
