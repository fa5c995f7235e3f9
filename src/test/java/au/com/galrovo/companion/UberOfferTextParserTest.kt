/*
 * Pins the parser's results for lists of screen lines: the fare and trip distance, metres and
 * decimal commas, and the inputs that must ask for a check.
 */
package au.com.galrovo.companion

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UberOfferTextParserTest {
    private val parser = UberOfferTextParser()

    private fun parsed(fare: String, km: String) =
        OfferParseResult.Parsed(ParsedOffer(BigDecimal(fare), BigDecimal(km)))

    @Test
    fun readsTheFareAndTripDistanceButNotThePickupDistance() {
        // BigDecimal equality includes the scale, so "A$24.00" and "8.0 km" must come back as 24
        // and 8; the pickup distance is skipped.
        assertEquals(
            parsed("24", "8"),
            parser.parse(listOf("New trip request", "A$24.00", "Trip 8.0 km", "Pickup 1.2 km away")),
        )
    }

    @Test
    fun metresAndDecimalCommasAreRead() {
        // "$12,50" and "$12.5" both read as 12.5, so they agree; 850 m becomes 0.85 km.
        assertEquals(parsed("12.5", "0.85"), parser.parse(listOf("Accept", "$12,50", "$12.5", "Trip 850 m")))
    }

    @Test
    fun missingOrAmbiguousValuesAskForACheck() {
        // Two distances, a pickup line, a fare with a thousands separator, zero distance and zero
        // fare must each give CheckOffer.
        listOf(
            listOf("Offer", "A$10", "Trip 5 km or 6 km"),
            listOf("Offer", "A$10", "Pickup trip 2 km"),
            listOf("Offer", "A$1,000.00", "Trip 5 km"),
            listOf("Offer", "A$10", "Trip 0 km"),
            listOf("Offer", "A$0", "Trip 5 km"),
        ).forEach { lines ->
            assertTrue(lines.toString(), parser.parse(lines) is OfferParseResult.CheckOffer)
        }
    }
}
