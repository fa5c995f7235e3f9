/*
 * Settings screen that stores the driver's choices in OfferSettingsStore, which the accessibility
 * service also reads. onCreate fills each control from the store before attaching its listener, so
 * loading saved values never writes them back. It also asks for the notification permission once
 * if it is missing. onResume rebuilds the status text from the service flag, the installed
 * packages and the permission. The store must be created before any listener or onResume can run.
 */
package au.com.galrovo.companion

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.math.BigDecimal

/**
 * The settings screen: monitoring on or off, the minimum A$/km, and whether the accessibility
 * service and the notification permission are ready.
 */
class MainActivity : Activity() {
    companion object {
        /**
         * Request code for the notification permission; the outcome is picked up by the permission
         * check in onResume.
         */
        private const val NOTIFICATION_PERMISSION_REQUEST = 1
    }
    /**
     * Assigned in onCreate before any listener is attached, so listeners and onResume can use it.
     */
    private lateinit var settings: OfferSettingsStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        settings = OfferSettingsStore(this)

        requireViewById<Switch>(R.id.monitoring_switch).apply {
            // Set before the listener is attached, so restoring the saved state neither saves it
            // again nor shows the toast.
            isChecked = settings.isEnabled()
            setOnCheckedChangeListener { _, enabled ->
                settings.setEnabled(enabled)
                // The flag is written by the service through setMonitoringRuntimeState, so a
                // service that never connected reads as false and turning monitoring on warns.
                if (enabled && !settings.isAccessibilityServiceConnected()) {
                    Toast.makeText(this@MainActivity, R.string.accessibility_disabled_toast, Toast.LENGTH_LONG).show()
                }
            }
        }

        // Each edit that reads as an amount above zero is saved; anything else is flagged and not saved.
        val thresholdInput = requireViewById<EditText>(R.id.threshold_input)
        // Filled before the watcher is added, so the saved value is not re-saved; with nothing
        // stored it shows the default, "2.00".
        thresholdInput.setText(settings.minimumAudPerKm().toPlainString())
        thresholdInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(text: Editable?) {
                // "3.10" is saved with its two places; "" gives null and "0" or "0.00" are not
                // above zero, so each sets the error and keeps the old value.
                val minimum = text.toString().trim().toBigDecimalOrNull()
                if (minimum != null && minimum > BigDecimal.ZERO) {
                    settings.setMinimumAudPerKm(minimum)
                } else {
                    thresholdInput.error = getString(R.string.threshold_invalid)
                }
            }
        })

        requireViewById<View>(R.id.accessibility_settings_button).setOnClickListener {
            // After the driver comes back from system settings, onResume shows the new service
            // state.
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }

        // POST_NOTIFICATIONS is a runtime permission, so the system dialog appears only while it
        // is not granted.
        if (!notificationsAllowed()) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_PERMISSION_REQUEST)
        }
    }

    // Read again at each resume, since the driver may have changed either in the system settings.
    override fun onResume() {
        super.onResume()
        val serviceStatus = getString(
            if (settings.isAccessibilityServiceConnected()) R.string.service_ready else R.string.service_needed
        )
        // getPackageInfo throws when the package is absent, and runCatching turns that into false,
        // adding the second status line.
        val uberInstalled =
            runCatching { packageManager.getPackageInfo(OfferMonitorAccessibilityService.UBER_DRIVER_PACKAGE, 0) }.isSuccess
        requireViewById<TextView>(R.id.accessibility_status).text =
            if (uberInstalled) serviceStatus else serviceStatus + "\n" + getString(R.string.uber_not_installed)
        // The warning disappears once the permission has been granted.
        requireViewById<View>(R.id.notification_status).visibility =
            if (notificationsAllowed()) View.GONE else View.VISIBLE
    }

    private fun notificationsAllowed() =
        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
}
