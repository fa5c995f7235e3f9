/*
 * Robolectric tests that start the settings screen from its launch intent and check what it saves
 * and shows. The test's store uses the same preferences as the screen, so a test sets the service
 * flag directly, then calls pause and resume to make onResume read it again. The screen is built
 * lazily on first use.
 */
package au.com.galrovo.companion

import android.Manifest
import android.content.pm.PackageInfo
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = OfferSettingsStore(app)
    /**
     * Resolving the launch intent shows that MainActivity is the launcher entry.
     */
    private val controller =
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
    /**
     * setup() runs the lifecycle through resume when a test first touches the screen.
     */
    private val screen by lazy { controller.setup().get() }

    private fun view(id: Int) = screen.requireViewById<TextView>(id)

    @Test
    fun launcherOpensTheSettingsScreen() {
        assertTrue(screen.requireViewById<View>(R.id.root_scroll).isShown)
        assertEquals("Check offers", view(R.id.monitoring_switch).text.toString())
        // Nothing is saved yet, so the default threshold appears.
        assertEquals("2.00", view(R.id.threshold_input).text.toString())
    }

    @Test
    fun switchIsSavedAndWarnsWhileTheServiceIsOff() {
        // Turning on while the service flag is false shows the toast.
        view(R.id.monitoring_switch).performClick()
        assertTrue(store.isEnabled())
        assertEquals(app.getString(R.string.accessibility_disabled_toast), ShadowToast.getTextOfLatestToast())
        view(R.id.monitoring_switch).performClick()
        assertFalse(store.isEnabled())
        // Clears the toast record, so the next assertion sees only the third click, which turns
        // monitoring on with the flag set.
        ShadowToast.reset()
        store.setMonitoringRuntimeState(serviceConnected = true, activelyWatchingUber = false)
        view(R.id.monitoring_switch).performClick()
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun minimumIsSavedOnlyWhenAboveZero() {
        val input = screen.requireViewById<EditText>(R.id.threshold_input)
        input.setText("3.10")
        assertEquals(BigDecimal("3.10"), store.minimumAudPerKm())
        // "" does not parse and "0" is not above zero, so both flag the field and keep 3.10.
        listOf("", "0").forEach { entry ->
            input.setText(entry)
            assertEquals(app.getString(R.string.threshold_invalid), input.error.toString())
            assertEquals(BigDecimal("3.10"), store.minimumAudPerKm())
        }
    }

    @Test
    fun statusLineFollowsTheServiceAndTheDriverAppAndTheButtonOpensSettings() {
        // At first the flag is false and the package is not installed, so both lines show.
        assertEquals("Accessibility service: off\nThe driver app is not installed.", view(R.id.accessibility_status).text)
        store.setMonitoringRuntimeState(serviceConnected = true, activelyWatchingUber = false)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.ubercab.driver" })
        // Pause and resume make onResume read the new flag and package again.
        controller.pause().resume()
        assertEquals("Accessibility service: on", view(R.id.accessibility_status).text)
        view(R.id.accessibility_settings_button).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(screen).nextStartedActivity.action)
    }

    @Test
    fun notificationStatusShowsUntilThePermissionIsGranted() {
        val permission = Manifest.permission.POST_NOTIFICATIONS
        // onCreate made exactly one request, because the permission starts ungranted.
        assertEquals(permission, shadowOf(screen).lastRequestedPermission.requestedPermissions.single())
        assertEquals(View.VISIBLE, view(R.id.notification_status).visibility)
        shadowOf(app).grantPermissions(permission)
        controller.pause().resume()
        assertEquals(View.GONE, view(R.id.notification_status).visibility)
    }
}
