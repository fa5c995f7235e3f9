/*
 * Parses an offer screen's text lines into one fare and one trip distance in kilometres. With no
 * offer keyword it returns NoOffer. If the fare or distance is missing, ambiguous or not positive,
 * it returns CheckOffer with a reason. Otherwise it returns Parsed.
 */
package au.com.galrovo.companion

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

class UberOfferTextParser {
    private val offerMarker = Regex(
        """(?i)\b(accept|offer|request|delivery request|trip request|new request)\b"""
    )
    /**
     * The lookbehind and lookahead reject amounts attached to words, signs or extra digits, so
     * "-$5" or "$12.345" yields no fare.
     */
    private val farePattern = Regex(
        """(?i)(?<![\w.,+\-])(?:A\s*)?\$\s*([0-9]+(?:[.,][0-9]{1,2})?)(?![0-9.,])"""
    )
    /**
     * The \b after the unit keeps "5 min" from matching as metres.
     */
    private val distancePattern = Regex(
        """(?i)(?<![\w.,+\-])([0-9]+(?:[.,][0-9]+)?)\s*(km|kms|kilomet(?:er|re)s?|m|meters?|metres?)\b(?![\w.,])"""
    )

    fun parse(lines: List<String>): OfferParseResult {
        val normalizedLines = lines.map { it.trim() }.filter { it.isNotEmpty() }
        val hasOfferContext = normalizedLines.any { offerMarker.containsMatchIn(it) }
        if (!hasOfferContext) return OfferParseResult.NoOffer

        // Trailing zeros are stripped before distinct, so "$12.50" and "$12.5" count as one fare,
        // while two different amounts make the fare ambiguous.
        val fares = normalizedLines
            .flatMap { line ->
                farePattern.findAll(line).mapNotNull { match ->
                    val value = parseDecimal(match.groupValues[1]) ?: return@mapNotNull null
                    value.stripTrailingZeros()
                }.asIterable()
            }
            .distinct()
        if (fares.size != 1) {
            return OfferParseResult.CheckOffer("The offer fare is missing or ambiguous.")
        }

        // Only lines naming a trip or ride, and not pickup, away or approach, are searched, so a
        // distance to the pickup is not taken as the trip distance.
        val tripLines = normalizedLines.filter { line ->
            Regex("""(?i)\b(trip|ride)\b""").containsMatchIn(line) &&
                !Regex("""(?i)\b(pickup|away|approach)\b""").containsMatchIn(line)
        }
        val tripDistances = tripLines
            .flatMap { line ->
                distancePattern.findAll(line).mapNotNull { match ->
                    val amount = parseDecimal(match.groupValues[1]) ?: return@mapNotNull null
                    val unit = match.groupValues[2].lowercase(Locale.ROOT)
                    if (unit == "m" || unit.startsWith("meter") || unit.startsWith("metre")) {
                        // Metres become kilometres to six places, e.g. "800 m" gives 0.8.
                        amount.divide(BigDecimal("1000"), 6, RoundingMode.HALF_UP)
                    } else {
                        amount
                    }.stripTrailingZeros()
                }.asIterable()
            }
            .distinct()
        val tripDistance = tripDistances.singleOrNull()
        if (tripDistance == null || tripDistance <= BigDecimal.ZERO) {
            return OfferParseResult.CheckOffer("The offer distance is missing, invalid, or ambiguous.")
        }

        val fare = fares.single()
        if (fare <= BigDecimal.ZERO) return OfferParseResult.CheckOffer("The offer fare is invalid.")
        return OfferParseResult.Parsed(ParsedOffer(fare, tripDistance))
    }

    // Accepts at most one comma and never both a comma and a dot; a comma is read as the decimal separator.
    private fun parseDecimal(rawValue: String): BigDecimal? {
        if (rawValue.count { it == ',' } > 1 || (rawValue.contains(',') && rawValue.contains('.'))) {
            return null
        }
        val normalized = rawValue.replace(',', '.')

        return runCatching { BigDecimal(normalized) }.getOrNull()
    }
}
