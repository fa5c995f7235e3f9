/*
 * Pins OfferEvaluator.evaluate: the verdict, the rate to six places, empty figures for a zero
 * distance, and refusal of a zero minimum.
 */
package au.com.galrovo.companion

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test

class OfferEvaluatorTest {
    private val threshold = BigDecimal("2.50")

    private fun offer(fare: String, km: String) =
        OfferParseResult.Parsed(ParsedOffer(BigDecimal(fare), BigDecimal(km)))

    @Test
    fun fareThatMeetsTheMinimumIsGoodWithItsRate() {
        // 20 / 8 = 2.5, shown as 2.500000; equalling the 2.50 minimum counts as good.
        assertEquals(
            OfferDisplayModel(Verdict.GOOD, BigDecimal("20"), BigDecimal("8"), BigDecimal("2.500000"), threshold),
            OfferEvaluator.evaluate(offer("20", "8"), threshold),
        )
    }

    @Test
    fun verdictComparesTheFareNotTheRoundedRate() {
        // 20 / 7 = 2.857142…, which rounds to the minimum 2.857143, but 2.857143 × 7 = 20.000001
        // is above 20, so the verdict must come from the fare, not the rounded rate.
        val display = OfferEvaluator.evaluate(offer("20", "7"), BigDecimal("2.857143"))!!
        assertEquals(Verdict.BELOW_TARGET, display.verdict)
        assertEquals(BigDecimal("2.857143"), display.farePerKm)
    }

    @Test
    fun zeroDistanceAsksForACheck() {
        // Zero km gives a check with no figures, instead of a division by zero.
        assertEquals(
            OfferDisplayModel(Verdict.CHECK_OFFER, null, null, null, threshold),
            OfferEvaluator.evaluate(offer("20", "0"), threshold),
        )
    }

    @Test(expected = IllegalArgumentException::class)
    fun minimumOfZeroIsRefusedEvenWithoutAnOffer() {
        // The minimum is validated even when there is no offer to judge.
        OfferEvaluator.evaluate(OfferParseResult.NoOffer, BigDecimal.ZERO)
    }
}
