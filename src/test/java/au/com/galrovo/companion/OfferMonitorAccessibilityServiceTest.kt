/*
 * Robolectric tests that feed the service fake windows and events and advance the main looper by
 * hand to pass the 180 ms delay. The two shadows in the config let the root and child lookups that
 * the service makes succeed. The card is found as the only LinearLayout in the shadow window
 * manager, and the status is read from notification id 1.
 */
package au.com.galrovo.companion

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
import android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.math.BigDecimal
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

private const val DRIVER = "com.ubercab.driver"
/**
 * 24 / 8 = 3.00 per km; the pickup line must not be taken as the trip distance.
 */
private val OFFER = arrayOf("New trip request", "A$24.00", "Trip 8.0 km", "Pickup 1.2 km away")

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostWindowShadow::class, HostNodeShadow::class])
class OfferMonitorAccessibilityServiceTest {
    // Same preferences as the service, so writes here reach its checks.
    private val store = OfferSettingsStore(RuntimeEnvironment.getApplication())
    private val controller = Robolectric.buildService(OfferMonitorAccessibilityService::class.java)
    private val service = controller.get()

    @Before
    fun connect() {
        store.setEnabled(true)
        store.setMinimumAudPerKm(BigDecimal("2.50"))
        // onServiceConnected is protected and the system normally calls it, so it is invoked by
        // reflection after create.
        controller.create()
        // The system calls this once it has bound the service.
        OfferMonitorAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }
            .invoke(service)
    }

    @Test
    fun readsTheDriverWindowOnce180MsAfterItsEventsAndShowsTheJudgedCard() {
        assertEquals("Waiting for the driver app", notificationText())
        setDriverWindow(*OFFER)
        service.onAccessibilityEvent(event(TYPE_WINDOW_STATE_CHANGED))
        // Both events arrive within 180 ms and lead to a single read.
        service.onAccessibilityEvent(event(TYPE_WINDOW_CONTENT_CHANGED))
        // At 179 ms nothing has been read, yet the state-change event has already switched the
        // notification to watching.
        idle(179)
        assertNull(card())
        assertEquals("Watching for offers", notificationText())
        idle(1)
        // The parser gives 8, not 8.0, so the distance shows as "8 km"; 3.00 meets 2.50.
        assertEquals(listOf("Good offer", "A$24.00 for 8 km\nA$3.00/km\nMinimum A$2.50/km"), cardLines())
    }

    @Test
    fun cardFollowsEachOfferAndHidesWithoutOne() {
        // 15 / 8 = 1.875 is below 2.50; two fares give a check; with no request line there is no
        // offer and the card hides.
        read("New trip request", "A$15.00", "Trip 8.0 km")
        assertEquals("Below target", cardLines()[0])
        read("New trip request", "A$15.00", "A$18.00", "Trip 8.0 km")
        assertEquals("Check offer", cardLines()[0])
        read("A$15.00", "Trip 8.0 km")
        assertNull(card())
    }

    @Test
    fun judgesAgainstTheMinimumTypedOnTheSettingsScreen() {
        // Typing on the settings screen saves 3.10 to the shared preferences, so 3.00 falls below
        // it.
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .requireViewById<EditText>(R.id.threshold_input).setText("3.10")
        read(*OFFER)
        assertEquals(listOf("Below target", "A$24.00 for 8 km\nA$3.00/km\nMinimum A$3.10/km"), cardLines())
    }

    @Test
    fun closedCardStaysHiddenUntilADifferentOfferShows() {
        read(*OFFER)
        // Child 2 is the Close button.
        card()!!.getChildAt(2).performClick()
        assertNull(card())
        // The same offer after Close stays hidden; a new fare of 30, or 3.75 per km, shows the
        // card again.
        read(*OFFER)
        assertNull(card())
        read("New trip request", "A$30.00", "Trip 8.0 km")
        assertEquals("Good offer", cardLines()[0])
    }

    @Test
    fun contentChangesCountOnlyWhileMonitoringIsOnAndFromTheActiveWindow() {
        // The window is not active, so its content change is ignored even after 180 ms.
        setDriverWindow(*OFFER, active = false)
        service.onAccessibilityEvent(event(TYPE_WINDOW_CONTENT_CHANGED))
        idle(180)
        assertNull(card())
        store.setEnabled(false)
        read(*OFFER)
        assertNull(card())
    }

    @Test
    fun anotherAppHidesTheCard() {
        read(*OFFER)
        // A state change from another package hides the card at once, with no waiting.
        service.onAccessibilityEvent(event(TYPE_WINDOW_STATE_CHANGED, "com.android.launcher"))
        assertNull(card())
        assertEquals("Waiting for the driver app", notificationText())
    }

    @Test
    fun interruptAndDestroyHideTheCardAndRemoveTheNotification() {
        // Both stop paths must hide the card, cancel the notification and clear the connected
        // flag.
        listOf(service::onInterrupt, controller::destroy).forEach { stop ->
            read(*OFFER)
            stop()
            assertNull(card())
            assertNull(notificationText())
            assertFalse(store.isAccessibilityServiceConnected())
        }
    }

    private fun setDriverWindow(vararg lines: String, active: Boolean = true) {
        // A root with one visible child per line, all in the driver package.
        val root = node(null)
        lines.forEach { shadowOf(root).addChild(node(it)) }
        val window = AccessibilityWindowInfo.obtain()
        shadowOf(window).apply {
            // Id 7 matches the windowId set on every test event.
            setId(7)
            setType(AccessibilityWindowInfo.TYPE_APPLICATION)
            setActive(active)
            setRoot(root)
        }
        shadowOf(service).setWindows(listOf(window))
    }

    private fun read(vararg lines: String) {
        setDriverWindow(*lines)
        service.onAccessibilityEvent(event(TYPE_WINDOW_STATE_CHANGED))
        idle(180)
    }

    // Runs main-looper messages that fall due within the given time.
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun node(line: String?) = AccessibilityNodeInfo.obtain().apply {
        packageName = DRIVER
        isVisibleToUser = true
        text = line
    }

    private fun event(type: Int, packageName: String = DRIVER) = AccessibilityEvent.obtain(type).apply {
        this.packageName = packageName
        windowId = 7
    }

    private fun card() =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE))
            .views.filterIsInstance<LinearLayout>().singleOrNull()

    // Only the verdict and details views; child 2 is the button.
    private fun cardLines() = (0..1).map { (card()!!.getChildAt(it) as TextView).text.toString() }

    // Null once the notification has been cancelled.
    private fun notificationText() =
        shadowOf(service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotification(1)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
}
