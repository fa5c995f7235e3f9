/*
 * Turns a parser result and a minimum rate per kilometre into a display model, or into null when
 * there is no offer. A check result, or a parsed offer whose fare or distance is zero or negative,
 * gives a CHECK_OFFER model with empty figures. A usable offer is compared against the threshold
 * and carries its fare, distance and rate.
 */
package au.com.galrovo.companion

import java.math.BigDecimal
import java.math.RoundingMode

object OfferEvaluator {
    fun evaluate(
        parsed: OfferParseResult,
        thresholdAudPerKm: BigDecimal,
    ): OfferDisplayModel? =
        when {
            // The threshold is checked before the result kind, so a zero or negative threshold
            // throws even when there is no offer.
            thresholdAudPerKm <= BigDecimal.ZERO -> throw IllegalArgumentException("Threshold must be greater than zero.")
            parsed is OfferParseResult.NoOffer -> null
            parsed is OfferParseResult.CheckOffer ->
                OfferDisplayModel(
                    verdict = Verdict.CHECK_OFFER,
                    fareAud = null,
                    distanceKm = null,
                    farePerKm = null,
                    thresholdAudPerKm = thresholdAudPerKm,
                )
            parsed is OfferParseResult.Parsed -> {
                val offer = parsed.offer
                if (offer.fareAud <= BigDecimal.ZERO || offer.distanceKm <= BigDecimal.ZERO) {
                    OfferDisplayModel(
                        verdict = Verdict.CHECK_OFFER,
                        fareAud = null,
                        distanceKm = null,
                        farePerKm = null,
                        thresholdAudPerKm = thresholdAudPerKm,
                    )
                } else {
                    // The fare is compared with threshold times distance, so the verdict needs no
                    // division; at 2.00 per km over 10 km the target is 20.00, so a 20.00 fare is
                    // GOOD and 19.99 is BELOW_TARGET.
                    val target = thresholdAudPerKm.multiply(offer.distanceKm)
                    val verdict =
                        if (offer.fareAud >= target) {
                            Verdict.GOOD
                        } else {
                            Verdict.BELOW_TARGET
                        }
                    // The rate is only for display, rounded HALF_UP to six places: a 10 fare over
                    // 3 km shows 3.333333, while the verdict above uses the exact comparison.
                    OfferDisplayModel(
                        verdict = verdict,
                        fareAud = offer.fareAud,
                        distanceKm = offer.distanceKm,
                        farePerKm = offer.fareAud.divide(offer.distanceKm, 6, RoundingMode.HALF_UP),
                        thresholdAudPerKm = thresholdAudPerKm,
                    )
                }
            }
            else -> throw NoWhenBranchMatchedException()
        }
}
