package au.com.galrovo.companion

import android.content.Context
import java.math.BigDecimal

/**
 * The driver's settings and the service's runtime flags, shared by the settings screen and the
 * accessibility service through SharedPreferences.
 */
class OfferSettingsStore(context: Context) {
    companion object {
        val DEFAULT_THRESHOLD = BigDecimal("2.00")
        private const val PREFERENCES_NAME = "offer_settings"
        private const val KEY_ENABLED = "monitoring_enabled"
        private const val KEY_MINIMUM_AUD_PER_KM = "minimum_aud_per_km"
        private const val KEY_SERVICE_CONNECTED = "service_connected"
        private const val KEY_WATCHING_UBER = "actively_watching_uber"
    }
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun isEnabled(): Boolean = preferences.getBoolean(KEY_ENABLED, false)

    fun setEnabled(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    // Kept as text so that the amount comes back with the exact digits that were saved.
    fun minimumAudPerKm(): BigDecimal =
        preferences.getString(KEY_MINIMUM_AUD_PER_KM, null)?.let(::BigDecimal) ?: DEFAULT_THRESHOLD

    fun setMinimumAudPerKm(minimum: BigDecimal) {
        preferences.edit().putString(KEY_MINIMUM_AUD_PER_KM, minimum.toPlainString()).apply()
    }

    fun setMonitoringRuntimeState(serviceConnected: Boolean, activelyWatchingUber: Boolean) {
        preferences.edit()
            .putBoolean(KEY_SERVICE_CONNECTED, serviceConnected)
            .putBoolean(KEY_WATCHING_UBER, activelyWatchingUber)
            .apply()
    }

    fun isAccessibilityServiceConnected(): Boolean = preferences.getBoolean(KEY_SERVICE_CONNECTED, false)
}
