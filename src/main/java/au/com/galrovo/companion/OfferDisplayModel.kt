/*
 * Holds the verdict and the figures shown for one offer; the figures are null when only a check
 * verdict applies.
 */
package au.com.galrovo.companion

import java.math.BigDecimal

data class OfferDisplayModel(
    val verdict: Verdict,
    val fareAud: BigDecimal?,
    val distanceKm: BigDecimal?,
    val farePerKm: BigDecimal?,
    val thresholdAudPerKm: BigDecimal,
)
