/*
 * Checks that BayOcr.bestBay picks a bay label from scanned text, normalising case and spaces and
 * returning null when no line fits.
 */
package com.cysator.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BayOcrTest {
    @Test fun levelLineIsSkippedAndBayKeepsHyphen() {
        assertEquals("B-12", BayOcr.bestBay("LEVEL 2\nBay B-12"))
    }

    @Test fun lowerCaseAndSpaceAreNormalised() {
        assertEquals("P23", BayOcr.bestBay("p 23"))
    }

    @Test fun loneDigitAndOverlongLabelAreNoBay() {
        assertNull(BayOcr.bestBay("5\nAB-123C\nEXIT"))
    }
}
