package au.com.galrovo.companion

import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.shadows.ShadowAccessibilityWindowInfo

// Stand-ins for the host: Robolectric shadows getRoot() and getChild(int) but not the forms with
// a prefetching strategy that the service calls, so these hand those forms to Robolectric's own.

@Implements(AccessibilityWindowInfo::class)
class HostWindowShadow : ShadowAccessibilityWindowInfo() {
    @Implementation
    protected fun getRoot(prefetchingStrategy: Int): AccessibilityNodeInfo? = getRoot()
}

@Implements(AccessibilityNodeInfo::class)
class HostNodeShadow : ShadowAccessibilityNodeInfo() {
    @Implementation
    protected fun getChild(index: Int, prefetchingStrategy: Int): AccessibilityNodeInfo? = getChild(index)
}
