/*
 * Outcome of reading an offer screen: no offer, an offer to check by hand with a reason, or a fare
 * in A$ with a distance in km.
 */
package au.com.galrovo.companion

import java.math.BigDecimal

data class ParsedOffer(
    val fareAud: BigDecimal,
    val distanceKm: BigDecimal,
)

sealed class OfferParseResult {
    data object NoOffer : OfferParseResult()

    data class CheckOffer(val reason: String) : OfferParseResult()

    data class Parsed(val offer: ParsedOffer) : OfferParseResult()
}
