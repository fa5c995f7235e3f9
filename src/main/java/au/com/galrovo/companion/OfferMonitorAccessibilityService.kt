/*
 * Watches accessibility events from the Uber driver app, reads the visible text of its active
 * application window after a short delay, and shows the evaluated offer in an overlay. Window
 * events from the app record its window id, update the stored runtime state and the status
 * notification, and queue at most one delayed read. That read checks again that monitoring is on
 * and that the recorded window is still active, then parses the collected text. It keys each offer
 * by a fingerprint, so an offer the user dismissed stays hidden until a different one appears.
 * Leaving the app, an interruption or any failed check clears the fingerprints and hides the
 * overlay.
 */
package au.com.galrovo.companion

import android.accessibilityservice.AccessibilityService
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo

import java.util.ArrayDeque

class OfferMonitorAccessibilityService : AccessibilityService() {
    companion object {
        const val UBER_DRIVER_PACKAGE = "com.ubercab.driver"
        /**
         * Delay before a queued read runs. Events that arrive in the meantime share that one read.
         */
        private const val EVENT_DEBOUNCE_MS = 180L
        /**
         * Limit on nodes visited in one text walk, which bounds the work on large view trees.
         */
        private const val MAX_ACCESSIBILITY_NODES = 1_800
    }
    private val handler = Handler(Looper.getMainLooper())
    private val parser = UberOfferTextParser()

    private var settings: OfferSettingsStore? = null
    private var overlay: OfferOverlayController? = null
    private var pendingParse: Runnable? = null
    private var uberDriverInForeground = false
    private var uberWindowId: Int? = null
    private var currentOfferFingerprint: String? = null
    /**
     * Set by the overlay callback to the fingerprint current at that moment. It is cleared
     * whenever the fingerprint changes or the offer is cleared.
     */
    private var dismissedOfferFingerprint: String? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        settings = OfferSettingsStore(this)
        settings?.setMonitoringRuntimeState(serviceConnected = true, activelyWatchingUber = false)
        // The callback copies the current fingerprint into the dismissed one, so the next read of
        // the same offer hides the overlay instead of showing it.
        overlay = OfferOverlayController(this) {
            dismissedOfferFingerprint = currentOfferFingerprint
        }
        MonitoringStatusNotification.update(this, actionableAlertsEnabled = false)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        val packageName = event.packageName?.toString() ?: return

        when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> {
                if (packageName == UBER_DRIVER_PACKAGE) {
                    uberDriverInForeground = true
                    uberWindowId = event.windowId
                    settings?.setMonitoringRuntimeState(serviceConnected = true, activelyWatchingUber = true)
                    MonitoringStatusNotification.update(this, actionableAlertsEnabled = true)
                    scheduleOfferRead()
                } else {
                    // A window state change from any other package counts as leaving the driver
                    // app.
                    leaveUberDriver()
                }
            }
            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED -> {
                // Unlike the state-change branch, content changes lead to a read only when
                // monitoring is enabled and the event's window is the active application window.
                if (
                    packageName == UBER_DRIVER_PACKAGE &&
                    settings?.isEnabled() == true &&
                    isActiveUberWindow(event.windowId)
                ) {
                    uberDriverInForeground = true
                    uberWindowId = event.windowId
                    settings?.setMonitoringRuntimeState(serviceConnected = true, activelyWatchingUber = true)
                    MonitoringStatusNotification.update(this, actionableAlertsEnabled = true)
                    scheduleOfferRead()
                }
            }
        }
    }

    override fun onInterrupt() {
        uberDriverInForeground = false
        uberWindowId = null
        // Removing the queued read stops it from running after an interruption.
        pendingParse?.let(handler::removeCallbacks)
        pendingParse = null
        clearCurrentOffer()
        settings?.setMonitoringRuntimeState(serviceConnected = false, activelyWatchingUber = false)
        MonitoringStatusNotification.cancel(this)
    }

    override fun onDestroy() {
        pendingParse?.let(handler::removeCallbacks)
        overlay?.hide()
        settings?.setMonitoringRuntimeState(serviceConnected = false, activelyWatchingUber = false)
        MonitoringStatusNotification.cancel(this)
        super.onDestroy()
    }

    private fun scheduleOfferRead() {
        if (settings?.isEnabled() != true || !uberDriverInForeground) {
            clearCurrentOffer()
            return
        }
        // While a read is queued, more events are absorbed into it, so a burst of changes gives
        // one read 180 ms after the first event, not after the last one.
        if (pendingParse != null) return
        pendingParse = Runnable {
            readCurrentOffer()
        }.also { task ->
            handler.postDelayed(task, EVENT_DEBOUNCE_MS)
        }
    }

    private fun readCurrentOffer() {
        // Clearing this first lets events that arrive during or after this read queue a new one.
        pendingParse = null
        if (!uberDriverInForeground || settings?.isEnabled() != true) {
            clearCurrentOffer()
            return
        }

        val expectedWindowId = uberWindowId
        if (expectedWindowId == null) {
            clearCurrentOffer()
            return
        }
        val activeUberWindow = windows.firstOrNull { window ->
            window.id == expectedWindowId &&
                window.type == AccessibilityWindowInfo.TYPE_APPLICATION &&
                window.isActive
        }
        if (activeUberWindow == null) {
            clearCurrentOffer()
            return
        }

        val root = activeUberWindow.getRoot(0)
        // A root from another package means the window no longer shows the driver app, so nothing
        // is parsed.
        if (root?.packageName?.toString() != UBER_DRIVER_PACKAGE) {
            clearCurrentOffer()
            return
        }

        val lines = collectVisibleText(root)
        val parsed = parser.parse(lines)
        if (parsed is OfferParseResult.NoOffer) {
            clearCurrentOffer()
            return
        }

        // For example, fare 25.50 and distance 10.2 give "25.50:10.2". The NoOffer branch is only
        // there to make the when exhaustive, since that case has already returned.
        val fingerprint = when (parsed) {
            is OfferParseResult.Parsed -> "${parsed.offer.fareAud}:${parsed.offer.distanceKm}"
            is OfferParseResult.CheckOffer -> "check:${parsed.reason}"
            OfferParseResult.NoOffer -> "no-offer"
        }
        // A different offer lifts any earlier dismissal.
        if (fingerprint != currentOfferFingerprint) {
            dismissedOfferFingerprint = null
        }
        currentOfferFingerprint = fingerprint

        val threshold = settings?.minimumAudPerKm() ?: OfferSettingsStore.DEFAULT_THRESHOLD
        val display = OfferEvaluator.evaluate(parsed, threshold)
        if (display == null) {
            clearCurrentOffer()
            return
        }
        // The same offer after a dismissal stays hidden, but its fingerprints are kept so that the
        // dismissal lasts.
        if (dismissedOfferFingerprint == fingerprint) {
            overlay?.hide()
            return
        }
        overlay?.show(display)
    }

    /**
     * Walks the tree depth first, using the deque as a stack, so the last child is visited first.
     * Nodes from other packages, hidden nodes and password fields are skipped along with their
     * whole subtrees, because children are queued only after these checks.
     */
    private fun collectVisibleText(root: AccessibilityNodeInfo): List<String> {
        val output = mutableListOf<String>()
        val pending = ArrayDeque<AccessibilityNodeInfo>()
        pending.add(root)
        var visited = 0

        while (pending.isNotEmpty() && visited < MAX_ACCESSIBILITY_NODES) {
            val node = pending.removeLast()
            // Skipped nodes also count toward the cap.
            visited += 1
            if (node.packageName?.toString() != UBER_DRIVER_PACKAGE) continue
            if (!node.isVisibleToUser || node.isPassword) continue

            node.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let(output::add)
            node.contentDescription?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let(output::add)

            for (index in 0 until node.childCount) {
                node.getChild(index, 0)?.let(pending::add)
            }
        }
        // Repeated strings, such as a text that matches its own description, keep only their first
        // occurrence.
        return output.distinct()
    }

    private fun isActiveUberWindow(windowId: Int): Boolean {
        return windows.any { window ->
            window.id == windowId &&
                window.type == AccessibilityWindowInfo.TYPE_APPLICATION &&
                window.isActive
        }
    }

    private fun leaveUberDriver() {
        uberDriverInForeground = false
        uberWindowId = null
        pendingParse?.let(handler::removeCallbacks)
        pendingParse = null
        clearCurrentOffer()
        // Keeps whatever connection state the store already holds and only drops the watching
        // flag.
        settings?.let { store ->
            store.setMonitoringRuntimeState(
                serviceConnected = store.isAccessibilityServiceConnected(),
                activelyWatchingUber = false,
            )
        }
        MonitoringStatusNotification.update(this, actionableAlertsEnabled = false)
    }

    private fun clearCurrentOffer() {
        currentOfferFingerprint = null
        dismissedOfferFingerprint = null
        overlay?.hide()
    }
}
