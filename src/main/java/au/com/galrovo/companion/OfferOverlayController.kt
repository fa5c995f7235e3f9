/*
 * Builds one card view when constructed and attaches it as an accessibility overlay window on the
 * first show. Later show calls only rewrite its text. The shown flag records whether the view is
 * attached, so hide and repeated show calls are safe to make in any order. Close hides the card
 * and then calls onDismiss.
 */
package au.com.galrovo.companion

import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The offer card, in an accessibility overlay window above the driver app. The window takes no
 * focus, so the driver app keeps its input.
 */
class OfferOverlayController(
    private val context: Context,
    private val onDismiss: () -> Unit,
) {
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val verdictView = TextView(context).apply { textSize = 20f }
    /**
     * Fixed opaque dark grey, given as an ARGB value.
     */
    private val detailsView = TextView(context).apply { setTextColor(0xFF212121.toInt()) }
    private val card = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(R.drawable.card_surface)
        addView(verdictView)
        addView(detailsView)
        // Child order matters: verdict at 0, details at 1, Close at 2.
        addView(
            Button(context).apply {
                text = "Close"
                contentDescription = context.getString(R.string.overlay_close_description)
                setOnClickListener {
                    // Hide runs first, so the card is already gone when the caller's onDismiss
                    // runs.
                    hide()
                    onDismiss()
                }
            }
        )
    }
    private var shown = false

    fun show(display: OfferDisplayModel) {
        // The colours are ARGB Long literals because 0xFF… does not fit in an Int; toInt keeps the
        // low 32 bits, which form the colour.
        val (verdict, colour) = when (display.verdict) {
            Verdict.GOOD -> "Good offer" to 0xFF2E7D32
            Verdict.BELOW_TARGET -> "Below target" to 0xFFC62828
            Verdict.CHECK_OFFER -> "Check offer" to 0xFFE65100
        }
        verdictView.text = verdict
        verdictView.setTextColor(colour.toInt())
        val threshold = "Minimum ${money(display.thresholdAudPerKm)}/km"
        // If any figure is missing, only the prompt and the minimum are shown. Otherwise fare 24,
        // 8 km and rate 3 become "A$24.00 for 8 km", "A$3.00/km" and the minimum.
        detailsView.text =
            if (display.fareAud == null || display.distanceKm == null || display.farePerKm == null) {
                "Check the fare and distance in the driver app.\n$threshold"
            } else {
                "${money(display.fareAud)} for ${display.distanceKm.toPlainString()} km\n" +
                    "${money(display.farePerKm)}/km\n$threshold"
            }
        // The window is added only once; adding the same view twice would fail.
        if (!shown) {
            windowManager.addView(
                card,
                WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT,
                ).apply { gravity = Gravity.TOP },
            )
            shown = true
        }
    }

    fun hide() {
        if (!shown) return
        // The guard keeps removeView from running on a card that is not attached.
        windowManager.removeView(card)
        shown = false
    }

    /**
     * Two places, rounded half up: 2.857143 gives "A$2.86" and 24 gives "A$24.00".
     */
    private fun money(amount: BigDecimal) = "A$" + amount.setScale(2, RoundingMode.HALF_UP).toPlainString()
}
