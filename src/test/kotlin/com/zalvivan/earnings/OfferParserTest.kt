/*
 * Unit tests for OfferParser. Each builds Line values from text and a vertical position and checks
 * what parse or isOfferButton returns. A whole card gives the fare, total minutes, miles and
 * CardDetails, and is marked complete. Further tests cover the tags on a multiple-stops card,
 * fuzzy matching of the button text, and what is kept when no button is seen.
 */
package com.zalvivan.earnings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OfferParserTest {
    /** midY from the bottom of the screen: the card is read from its button upwards. */
    private fun lines(vararg rows: Pair<String, Double>) = rows.map { OfferParser.Line(it.first, it.second) }

    @Test
    fun readsAWholeCard() {
        // Pickup 6 min plus a 1 hr 5 min trip gives 71 minutes. 3.2 km and 40 km are expected as
        // 2.0 and 24.9 miles.
        val ex = OfferParser.parse(lines(
            "Comfort" to 0.66, "£18.40" to 0.64, "Exclusive" to 0.62, "Cash" to 0.60,
            "6 min (3.2 km) away" to 0.56, "221B Baker Street" to 0.53, "London NW1 6XE" to 0.51,
            "1 hr 5 min (40 km) trip" to 0.48, "Heathrow Airport, TW6" to 0.45, "4.87" to 0.42,
            "Accept" to 0.30,
        ))
        assertTrue(ex.isComplete)
        assertEquals(18.40, ex.fare!!, 0.0)
        assertEquals(71.0, ex.minutes!!, 0.0)
        assertEquals(2.0 + 24.9, ex.miles!!, 1e-9)
        assertEquals(2, ex.fullRows)
        // The areas are the postcode districts from the address lines. The two pickup lines are
        // joined with a comma. Airport appears in tags although no line of its own says so.
        assertEquals(
            OfferParser.CardDetails(
                product = "Comfort", pickupMinutes = 6.0, pickupMiles = 2.0, tripMinutes = 65.0, tripMiles = 24.9,
                pickupAddress = "221B Baker Street, London NW1 6XE", dropoffAddress = "Heathrow Airport, TW6",
                pickupArea = "NW1", dropoffArea = "TW6", riderRating = 4.87, tags = listOf("Exclusive", "Cash", "Airport"),
            ),
            ex.details,
        )
    }

    @Test
    fun aMultipleStopsCardCarriesNoTipTag() {
        val ex = OfferParser.parse(lines(
            "£9.00" to 0.60, "Multiple stops" to 0.56, "5 min (1 mi) away" to 0.52, "10 min (3 mi) trip" to 0.48, "Accept" to 0.30,
        ))
        assertEquals(listOf("Multiple stops"), ex.details.tags)
    }

    @Test
    fun offerButtonMatchesFuzzily() {
        // Fragments, other letter cases, surrounding spaces and a longer phrase ending in accept
        // all count as the button.
        for (t in listOf("Accept", "ccept", "Matc", "Confir", "Tap to accept", " MATCH ")) assertTrue(t, OfferParser.isOfferButton(t))
        // Accepted followed by more words does not match, and neither do Skip or Decline.
        for (t in listOf("Skip", "Accepted offers this week", "Decline")) assertFalse(t, OfferParser.isOfferButton(t))
    }

    @Test
    fun withoutAButtonOnlyTheVisibleFaresAreRead() {
        // With no button line, fare and minutes stay null. Only the £7.50 at 0.50 goes into
        // visibleFares, not the £12.00 at 0.70. The No longer available line sets unavailable.
        val ex = OfferParser.parse(lines("£7.50" to 0.50, "£12.00" to 0.70, "8 min (2 mi)" to 0.45, "No longer available" to 0.4))
        assertFalse(ex.buttonSeen)
        assertNull(ex.fare)
        assertNull(ex.minutes)
        assertEquals(listOf(7.50), ex.visibleFares)
        assertTrue(ex.unavailable)
    }
}
