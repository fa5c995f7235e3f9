/*
 * Three possible verdicts: good, below target, or check the offer.
 */
package au.com.galrovo.companion

enum class Verdict {
    GOOD,
    BELOW_TARGET,
    CHECK_OFFER,
}
