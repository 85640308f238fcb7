/*
 * Builds one scrolling column from the intent's extras: a gray route summary, the meter, the card,
 * then one block per station, each followed by its action and phone buttons. Every view is
 * appended to list as it is created, so the order of calls in onCreate is the order on screen.
 * onResume and onPause keep the companion's showing pointer on the foreground screen, which is how
 * meter updates reach it.
 */
package com.example.mshwar

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * The navigation screen that startNavigation opens with the extras that [app.bridge.MethodCallRouter]
 * builds. No map SDK is served here, so the map area is a placeholder that shows the route as text.
 * An action tapped on the card or on a station closes the screen and is handed back to [MainActivity].
 */
class MapboxNavigationActivity : Activity() {
    /** Shows the meter text; updateNavigationMeter replaces it while this screen is [showing]. */
    lateinit var meter: TextView
    /**
     * text and button append to it, so it is created before either is called.
     */
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("label")
        list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 24)
        }
        setContentView(ScrollView(this).apply { addView(list) })

        // Both route arrays must be present, and route_lats must be non-empty when target_lat is
        // absent; only the point count and one end point are shown.
        val routeLats = intent.getDoubleArrayExtra("route_lats")!!
        val routeLngs = intent.getDoubleArrayExtra("route_lngs")!!
        // With target_lat present the destination is shown; otherwise the route's final point is,
        // e.g. lats [30.04, 30.06] show 30.06.
        val end = if (intent.hasExtra("target_lat")) {
            "الوجهة ${intent.getDoubleExtra("target_lat", 0.0)}, ${intent.getDoubleExtra("target_lng", 0.0)}"
        } else {
            "آخر نقطة ${routeLats.last()}, ${routeLngs.last()}"
        }
        text("الخريطة: ${routeLats.size} نقاط، $end").apply {
            setBackgroundColor(Color.LTGRAY)
            gravity = Gravity.CENTER
            minHeight = 360
        }
        // Kept in a field so updateNavigationMeter can replace this text later.
        meter = text(intent.getStringExtra("meter_text"))

        // Empty parts drop out, so a card with only a badge "live" and a title "morning" shows
        // "live\nmorning".
        text(lines(
            intent.getStringExtra("card_badge_label"), intent.getStringExtra("card_title"),
            intent.getStringExtra("card_subtitle"), intent.getStringExtra("card_route_label")
        ))
        actions(intent.getStringExtra("card_action_label"), "card", intent.getStringExtra("card_phone"))

        // Index i is the same station in every station_* extra.
        val ids = intent.getStringArrayListExtra("station_ids")!!
        val active = intent.getBooleanArrayExtra("station_active")!!
        val completed = intent.getBooleanArrayExtra("station_completed")!!
        for (i in ids.indices) {
            // Reads the list again for each key and station; every station_* list must be at least
            // as long as station_ids, or indexing throws.
            val station = { key: String -> intent.getStringArrayListExtra(key)!![i] }
            text(lines(
                station("station_labels"), station("station_titles"), station("station_subtitles"),
                station("station_route_labels"), "نشطة".takeIf { active[i] }, "مكتملة".takeIf { completed[i] }
            )).setBackgroundColor(
                if (completed[i]) Color.LTGRAY else if (active[i]) Color.rgb(200, 240, 200) else Color.WHITE
            )
            // The station id is the action handed back, so "arrived 2" returns "2"; the card's
            // action is the fixed "card".
            actions(station("station_action_labels"), ids[i], station("station_phones"))
        }
    }

    override fun onResume() {
        super.onResume()
        // Set here and cleared in onPause, so showing names only a resumed screen;
        // NavigationChannelTest expects a meter update after a pause to leave the text unchanged.
        showing = this
    }

    override fun onPause() {
        showing = null
        super.onPause()
    }

    /** The non-empty [values], one a line. */
    private fun lines(vararg values: String?) = values.filter { !it.isNullOrEmpty() }.joinToString("\n")

    /**
     * Appends as a side effect and returns the view so callers can restyle it or keep it, as meter
     * does.
     */
    private fun text(value: String?) = TextView(this).apply {
        text = value
        list.addView(this)
    }

    /** A button labelled [actionLabel] that hands [action] back, and one that dials [phone]; none when empty. */
    private fun actions(actionLabel: String?, action: String, phone: String?) {
        // CLEAR_TOP with SINGLE_TOP brings back the running MainActivity through onNewIntent
        // instead of starting a new one, and finish closes this screen.
        button(actionLabel) {
            startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("nav_action", action)
            )
            finish()
        }
        // The phone goes into the URI as given, so "0102" dials tel:0102; ACTION_DIAL only opens
        // the dialer.
        button(phone) { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) }
    }

    private fun button(label: String?, onTap: () -> Unit) {
        if (label.isNullOrEmpty()) return
        list.addView(Button(this).apply {
            text = label
            setOnClickListener { onTap() }
        })
    }

    companion object {
        /** The navigation screen in the foreground, if any. */
        var showing: MapboxNavigationActivity? = null
    }
}
