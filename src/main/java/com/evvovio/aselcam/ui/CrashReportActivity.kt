/*
 * Displays a crash report built from an error message and a stack trace passed as intent extras.
 * The report also includes the manufacturer, model, Android release, API level and current time.
 * The whole screen is assembled in code: a vertical LinearLayout holds a title, a subtitle, a
 * version line, a weighted ScrollView with the selectable monospace report, and a row of two
 * buttons. The copy button puts the same report string on the clipboard. The restart button opens
 * MainActivity in a fresh task and finishes this screen. Callers set the two EXTRA keys, and any
 * missing extra falls back to a fixed placeholder text.
 */
package com.evvovio.aselcam.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.evvovio.aselcam.MainActivity

class CrashReportActivity : Activity() {

    /**
     * Both extras are read with getStringExtra, so an absent key or a non-string value yields the
     * placeholder text instead.
     */
    companion object {
        const val EXTRA_ERROR_MESSAGE = "extra_error_message"
        const val EXTRA_STACK_TRACE = "extra_stack_trace"
    }

    /**
     * The result is truncated, not rounded: 7 dp at density 1.5 is 10.5, which becomes 10 px,
     * while 16 dp at density 2.0 gives exactly 32.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // getStringExtra returns null for a missing key, so the Elvis fallback keeps the report
        // from ever showing the text "null".
        val errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE) ?: "Bilinmeyen Hata"
        val stackTrace = intent.getStringExtra(EXTRA_STACK_TRACE) ?: "Yığın izi bulunamadı."

        val manufacturer = android.os.Build.MANUFACTURER
        val model = android.os.Build.MODEL
        val androidVersion = android.os.Build.VERSION.RELEASE
        val apiLevel = android.os.Build.VERSION.SDK_INT
        val deviceInfo = "Cihaz: $manufacturer $model (Android $androidVersion, API $apiLevel)"
        // Date.toString formats the moment in the device's default time zone.
        val dateInfo = "Zaman: ${java.util.Date()}"

        // This one string feeds both the on-screen text view and the clipboard, so the copied text
        // always matches what is shown.
        val detailedReport = "=== AselCam Hata Raporu ===\nSürüm: v1.5.2 (1522)\n" + deviceInfo + "\n" + dateInfo +
                "\n\nHata Mesajı:\n" + errorMessage + "\n\nYığın İzi (Stack Trace):\n" + stackTrace + "\n"

        // Build the layout in code without XML inflation
        val rootView = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#0F131D")) // Dark slate background
            setPadding(dpToPx(16), dpToPx(32), dpToPx(16), dpToPx(16))
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // Title
        val titleView = TextView(this).apply {
            text = "AselCam Tanılama & Hata"
            setTextColor(Color.parseColor("#EF4444")) // Soft red
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, dpToPx(4))
        }
        rootView.addView(titleView)

        // Sub-title / Instructions
        val subtitleView = TextView(this).apply {
            text = "Uygulama beklenmeyen bir durumla karşılaştı. Bu ekran çökmenin detaylarını görmenizi sağlar."
            setTextColor(Color.parseColor("#8C909F")) // Muted grey
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setPadding(0, 0, 0, dpToPx(12))
        }
        rootView.addView(subtitleView)

        // Device / Version Info Box
        val infoBox = TextView(this).apply {
            text = "Sürüm: v1.5.2 (1522) • $manufacturer $model"
            setTextColor(Color.parseColor("#4EDEA3")) // Mint color
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            setPadding(0, 0, 0, dpToPx(12))
        }
        rootView.addView(infoBox)

        // Scrollable area containing the detailed stack trace text view
        val scrollView = ScrollView(this).apply {
            // A height of 0 with weight 1 gives the scroll area whatever height the fixed views
            // and button row leave over. The buttons therefore stay on screen however long the
            // stack trace is.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1.0f // Fill available vertical space
            )
            setBackgroundColor(Color.parseColor("#0A0E18"))
            setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12))
        }

        val reportTextView = TextView(this).apply {
            text = detailedReport
            setTextColor(Color.parseColor("#DFE2F1"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            typeface = Typeface.MONOSPACE // Monospaced font is perfect for logs!
            // Being selectable lets the user copy part of the trace by hand, alongside the full
            // copy button.
            setTextIsSelectable(true) // Enables easy-to-copy selection!
        }
        scrollView.addView(reportTextView)
        rootView.addView(scrollView)

        // Action Buttons Row
        val buttonsRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dpToPx(16), 0, 0)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        val copyButton = Button(this).apply {
            text = "Raporu Kopyala"
            setTextColor(Color.parseColor("#00311F"))
            setBackgroundColor(Color.parseColor("#4EDEA3"))
            // Width 0 with weight 1 on both buttons splits the row equally, and the two 8 dp
            // margins leave a 16 dp gap between them.
            layoutParams = LinearLayout.LayoutParams(
                0,
                dpToPx(48),
                1.0f
            ).apply {
                marginEnd = dpToPx(8)
            }
            setOnClickListener {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The first argument is only a user-visible label for the clip; the clip's content
                // is the full report.
                clipboard.setPrimaryClip(ClipData.newPlainText("AselCam Crash Log", detailedReport))
                Toast.makeText(this@CrashReportActivity, "Rapor panoya kopyalandı!", Toast.LENGTH_SHORT).show()
            }
        }
        buttonsRow.addView(copyButton)

        val restartButton = Button(this).apply {
            text = "Yeniden Başlat"
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#4D8EFF"))
            layoutParams = LinearLayout.LayoutParams(
                0,
                dpToPx(48),
                1.0f
            ).apply {
                marginStart = dpToPx(8)
            }
            setOnClickListener {
                // Restart by launching the main activity
                val intent = Intent(this@CrashReportActivity, MainActivity::class.java).apply {
                    setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(intent)
                // finish comes after startActivity so that this screen closes only once the
                // restart has been requested.
                finish()
            }
        }
        buttonsRow.addView(restartButton)

        rootView.addView(buttonsRow)

        setContentView(rootView)
    }
}
