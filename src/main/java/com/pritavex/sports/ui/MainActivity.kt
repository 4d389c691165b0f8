/*
 * Shows a list of sports events fetched on a background thread, grouped under category headers,
 * with a row of category chips and a live text search to narrow it. onCreate needs an access code
 * from the launching intent or from saved preferences; without one it opens LoginActivity and
 * stops. The event list is kept in DataManager.allEvents rather than in the activity, so a later
 * onCreate or onResume reuses it instead of fetching again. Every change of category, search text
 * or data ends in displayEvents, which rebuilds the header-and-event list for the adapter. Tapping
 * an event opens PlayerActivity for that event.
 */
package com.pritavex.sports.ui

import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.pritavex.sports.R
import com.pritavex.sports.m3u.M3uParser
import com.pritavex.sports.model.Category
import com.pritavex.sports.model.DataManager
import com.pritavex.sports.model.Event
import com.pritavex.sports.utils.SecurityUtils

class MainActivity : AppCompatActivity() {

    /**
     * Lazy so the preferences are opened only on first use in onCreate, once the activity has a
     * usable Context; keys read here are access_code, days_left and expires_at.
     */
    private val prefs by lazy { getSharedPreferences("sports_app", MODE_PRIVATE) }

    private lateinit var rvEvents: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progressMain: ProgressBar
    private lateinit var llEmpty: LinearLayout
    private lateinit var llCategories: LinearLayout
    private lateinit var tvExpires: TextView
    private lateinit var tvTotalChannels: TextView
    private lateinit var ivSearch: ImageView
    private lateinit var llSearchBar: LinearLayout
    private lateinit var etSearch: EditText
    private lateinit var ivClearSearch: ImageView
    private lateinit var adapter: EventsAdapter

    private var accessCode = ""
    /**
     * Rebuilt by buildCategoriesFromEvents after each successful load; ids start at 1, which
     * leaves 0 for the "all" chip.
     */
    private var categories: List<Category> = emptyList()
    /**
     * 0 means no category filter; any other value is matched against categories to find a category
     * name.
     */
    private var selectedCategoryId = 0
    private var searchQuery = ""
    private var isSearchOpen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The intent extra takes priority; if it is absent the stored code is used, and a missing
        // stored value becomes an empty string.
        accessCode = intent.getStringExtra("code") ?: prefs.getString("access_code", "") ?: ""
        // finish() does not end onCreate, so the return keeps the rest of setup and the event load
        // from running on an activity that is closing.
        if (accessCode.isBlank()) { startActivity(Intent(this, LoginActivity::class.java)); finish(); return }

        bindViews()
        setupSoccerBallAnimation()
        setupRecyclerView()
        setupSwipeRefresh()
        setupSearch()
        showExpiryInfo()
        // With forceRefresh false, events already held in DataManager are not fetched again; only
        // their statuses are recomputed.
        loadEventsFromM3u(forceRefresh = false)
    }

    override fun onResume() {
        super.onResume()
        SecurityUtils.checkSecurity(this)
        // Runs after onCreate as well, but on a first launch the list is still empty, so only
        // returning to the screen recomputes statuses.
        if (DataManager.allEvents.isNotEmpty()) refreshEventStatuses()
    }

    override fun onBackPressed() {
        // While the search bar is open, Back closes it instead of leaving the activity.
        if (isSearchOpen) closeSearch() else super.onBackPressed()
    }

    private fun bindViews() {
        rvEvents       = findViewById(R.id.rvEvents)
        swipeRefresh   = findViewById(R.id.swipeRefresh)
        progressMain   = findViewById(R.id.progressMain)
        llEmpty        = findViewById(R.id.llEmpty)
        llCategories   = findViewById(R.id.llCategories)
        tvExpires      = findViewById(R.id.tvExpires)
        tvTotalChannels= findViewById(R.id.tvTotalChannels)
        ivSearch       = findViewById(R.id.ivSearch)
        llSearchBar    = findViewById(R.id.llSearchBar)
        etSearch       = findViewById(R.id.etSearch)
        ivClearSearch  = findViewById(R.id.ivClearSearch)

        etSearch.setHintTextColor(Color.parseColor("#666666"))
    }

    private fun showExpiryInfo() {
        val days = prefs.getInt("days_left", 0)
        val exp  = prefs.getString("expires_at", "") ?: ""
        // The days label is shown only when an expiry string is stored; days defaults to 0 if it
        // was never saved.
        if (exp.isNotBlank()) tvExpires.text = getString(R.string.days_left_label, days)
    }

    private fun setupSoccerBallAnimation() {
        val ivSoccerBall = findViewById<ImageView>(R.id.ivSoccerBall)
        ObjectAnimator.ofFloat(ivSoccerBall, "rotation", 0f, 360f).apply {
            // One full turn every 3000 ms, repeated without end; the linear interpolator keeps the
            // speed constant.
            duration = 3000; repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
        }.start()
    }

    private fun setupRecyclerView() {
        adapter = EventsAdapter { event -> openPlayer(event) }
        rvEvents.layoutManager = LinearLayoutManager(this)
        rvEvents.adapter = adapter
    }

    private fun setupSwipeRefresh() {
        swipeRefresh.setColorSchemeColors(Color.parseColor("#00C853"))
        swipeRefresh.setProgressBackgroundColorSchemeColor(Color.parseColor("#1A1A2E"))
        swipeRefresh.setOnRefreshListener {
            // Clearing the shared list also means a status refresh still running sees a different
            // list reference and discards its result.
            DataManager.allEvents = emptyList()
            // setText("") fires the search watcher, which redraws from the now empty list before
            // the reload finishes.
            searchQuery = ""; etSearch.setText("")
            loadEventsFromM3u(forceRefresh = true)
        }
    }

    // ── BÚSQUEDA ──────────────────────────────────────────────────────

    private fun setupSearch() {
        ivSearch.setOnClickListener { if (isSearchOpen) closeSearch() else openSearch() }
        ivClearSearch.setOnClickListener { etSearch.setText(""); searchQuery = ""; displayEvents(selectedCategoryId) }
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Trimmed, so a query made only of spaces counts as no search.
                searchQuery = s?.toString()?.trim() ?: ""
                ivClearSearch.visibility = if (searchQuery.isNotEmpty()) View.VISIBLE else View.GONE
                displayEvents(selectedCategoryId)
            }
        })
        // Returning true consumes only the search key; other editor actions keep their default
        // handling.
        etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { hideKeyboard(); true } else false
        }
    }

    private fun openSearch() {
        isSearchOpen = true
        llSearchBar.visibility = View.VISIBLE

        // Starts 60 pixels (not dp) above its place and slides down; fillAfter holds the final
        // position.
        val slideDown = TranslateAnimation(0f, 0f, -60f, 0f).apply {
            duration = 250; fillAfter = true
        }
        val fadeIn = AlphaAnimation(0f, 1f).apply { duration = 250 }
        // true makes both animations share one interpolator.
        val set = AnimationSet(true).apply {
            addAnimation(slideDown); addAnimation(fadeIn)
        }

        ivSearch.setColorFilter(Color.parseColor("#00C853"))
        // Height is set in pixels from 52 dp, e.g. 104 px at density 2.0; assigning layoutParams
        // back makes the view lay out again.
        llSearchBar.layoutParams = llSearchBar.layoutParams.also {
            it.height = dpToPx(52)
        }
        llSearchBar.startAnimation(set)

        // Focus comes first because showSoftInput is aimed at etSearch and needs it focused.
        etSearch.requestFocus()
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun closeSearch() {
        isSearchOpen = false
        // Clearing the text fires the watcher, which redraws the list with the selected category
        // before the explicit redraw below.
        searchQuery = ""; etSearch.setText("")
        hideKeyboard()

        val fadeOut = AlphaAnimation(1f, 0f).apply { duration = 200 }
        llSearchBar.startAnimation(fadeOut)
        llSearchBar.visibility = View.GONE
        ivSearch.setColorFilter(resources.getColor(R.color.primary, null))
        displayEvents(selectedCategoryId)
    }

    private fun hideKeyboard() {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(etSearch.windowToken, 0)
    }

    // ── CARGA ─────────────────────────────────────────────────────────

    private fun loadEventsFromM3u(forceRefresh: Boolean) {
        // A non-empty cached list is reused unless a refresh was forced, e.g. by the swipe
        // gesture.
        if (DataManager.allEvents.isNotEmpty() && !forceRefresh) {
            refreshEventStatuses()
            return
        }

        // A swipe already shows its own spinner, so the centre progress bar appears only for other
        // loads.
        if (!swipeRefresh.isRefreshing) progressMain.visibility = View.VISIBLE
        llEmpty.visibility = View.GONE

        // The fetch runs off the main thread; every view change is posted back with runOnUiThread.
        Thread {
            try {
                val events = M3uParser.fetchAllEvents()

                runOnUiThread {
                    progressMain.visibility = View.GONE
                    swipeRefresh.isRefreshing = false

                    // An empty result leaves DataManager.allEvents and the category chips as they
                    // were.
                    if (events.isNotEmpty()) {
                        DataManager.allEvents = events
                        buildCategoriesFromEvents(events)
                        // Counts every loaded event, not the filtered ones.
                        tvTotalChannels.text = "${events.size} eventos"
                        // selectedCategoryId survives a reload, but ids are reassigned by first
                        // appearance, so the same id can name a different category afterwards.
                        displayEvents(selectedCategoryId)
                    } else {
                        llEmpty.visibility = View.VISIBLE
                        tvTotalChannels.text = "0 eventos"
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    progressMain.visibility = View.GONE
                    swipeRefresh.isRefreshing = false
                    llEmpty.visibility = View.VISIBLE
                }
            }
        }.start()
    }

    private fun refreshEventStatuses() {
        Thread {
            // The reference is kept so the result can be checked against the list current when it
            // is applied.
            val source = DataManager.allEvents
            val refreshed = source.map { event ->
                val freshStatus = M3uParser.recalcStatus(event.eventHour, event.status)
                // A new copy is made only when the status changed; unchanged events keep their
                // identity.
                if (freshStatus != event.status) event.copy(status = freshStatus) else event
            }
            // The sort is stable, so order within a status is kept: statuses finished, live,
            // scheduled, live become live, live, scheduled, finished, and unknown statuses go
            // last.
            val sorted = refreshed.sortedWith(compareBy {
                when (it.status) { "live" -> 0; "scheduled" -> 1; "finished" -> 2; else -> 3 }
            })

            runOnUiThread {
                // A list cleared or reloaded meanwhile stays; this copy of the old one is stale.
                if (DataManager.allEvents === source) DataManager.allEvents = sorted
                displayEvents(selectedCategoryId)
            }
        }.start()
    }

    // El adapter recibe ListItem, no Event directamente
    private fun displayEvents(categoryId: Int) {
        // Categories are matched by name, so the selected id is first turned into its category
        // name.
        var filtered = if (categoryId == 0) DataManager.allEvents
        else {
            val catName = categories.find { it.id == categoryId }?.name
            DataManager.allEvents.filter { it.categoryName == catName }
        }

        if (searchQuery.isNotBlank()) {
            // Case-insensitive match on title and category name; the event hour is compared as
            // written.
            val q = searchQuery.lowercase()
            filtered = filtered.filter { ev ->
                ev.title.lowercase().contains(q) ||
                        (ev.categoryName?.lowercase()?.contains(q) == true) ||
                        (ev.eventHour?.contains(q) == true)
            }
        }

        // Construir lista plana: Header + Event + Event + Header + Event...
        val listItems = mutableListOf<EventsAdapter.ListItem>()

        // A search shows one flat list under a single results header; otherwise events are grouped
        // by category.
        when {
            searchQuery.isNotBlank() -> {
                if (filtered.isEmpty()) {
                    llEmpty.visibility = View.VISIBLE
                } else {
                    llEmpty.visibility = View.GONE
                    listItems.add(EventsAdapter.ListItem.Header("🔍 ${filtered.size} resultado(s) para \"$searchQuery\""))
                    filtered.forEach { listItems.add(EventsAdapter.ListItem.EventItem(it)) }
                }
            }
            else -> {
                llEmpty.visibility = View.GONE
                // groupBy keeps keys in first-appearance order and events in list order, so each
                // group stays sorted by status; events without a category are grouped under
                // "Deportes".
                val grouped = filtered.groupBy { it.categoryName ?: "Deportes" }
                for ((catName, events) in grouped) {
                    // Each header takes the icon of the first event in its group.
                    val icon = sportIcon(events.firstOrNull()?.categoryIcon)
                    listItems.add(EventsAdapter.ListItem.Header("$icon $catName"))
                    events.forEach { listItems.add(EventsAdapter.ListItem.EventItem(it)) }
                }
                // Only an empty filtered list leaves no items, which brings back the empty view.
                if (listItems.isEmpty()) llEmpty.visibility = View.VISIBLE
            }
        }

        adapter.submitList(listItems)
    }

    /**
     * A null or unlisted icon name falls back to the television icon.
     */
    private fun sportIcon(iconStr: String?) = when (iconStr) {
        "soccer"     -> "⚽"; "football"  -> "🏈"; "basketball" -> "🏀"
        "baseball"   -> "⚾"; "tennis"    -> "🎾"; "hockey"     -> "🏒"
        "boxing"     -> "🥊"; "racing"    -> "\uD83C\uDFCE\uFE0F"; "trophy"    -> "🏆"
        else         -> "📺"
    }

    private fun buildCategoriesFromEvents(events: List<Event>) {
        // seen.add returns false for a repeat, so each name yields one category with its first
        // event's icon: names Fútbol, NBA, Fútbol give Fútbol=1 and NBA=2.
        val seen = mutableSetOf<String>(); var catId = 1
        categories = events.mapNotNull { ev ->
            val name = ev.categoryName ?: "Deportes"
            if (seen.add(name)) Category(catId++, name, sportIcon(ev.categoryIcon)) else null
        }
        buildCategoryTabs()
    }

    private fun buildCategoryTabs() {
        llCategories.removeAllViews()
        llCategories.addView(createCategoryChip("📋 Todos", 0))
        categories.forEach { cat -> llCategories.addView(createCategoryChip("${cat.icon} ${cat.name}", cat.id)) }
        // Reapplies the highlight to the new chips, since removeAllViews discarded the old ones.
        updateSelectedTab()
    }

    private fun createCategoryChip(text: String, catId: Int) = TextView(this).apply {
        this.text = text; textSize = 13f; setPadding(dpToPx(14), dpToPx(8), dpToPx(14), dpToPx(8))
        setBackgroundResource(R.drawable.category_chip_bg)
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { marginEnd = dpToPx(8) }
        // The tag holds the category id that updateSelectedTab compares with selectedCategoryId.
        tag = catId
        setOnClickListener {
            // The selection is stored before the text is cleared, so the watcher's redraw already
            // uses the new category.
            selectedCategoryId = catId; updateSelectedTab()
            if (searchQuery.isNotBlank()) { etSearch.setText(""); searchQuery = "" }
            displayEvents(catId)
        }
    }

    private fun updateSelectedTab() {
        // Children that are not TextViews are skipped by the safe cast.
        for (i in 0 until llCategories.childCount) {
            (llCategories.getChildAt(i) as? TextView)?.let { tv ->
                val isSelected = (tv.tag as? Int) == selectedCategoryId
                tv.isSelected = isSelected
                tv.setTextColor(Color.parseColor(if (isSelected) "#000000" else "#AAAAAA"))
            }
        }
    }

    private fun openPlayer(event: Event) {
        startActivity(Intent(this, PlayerActivity::class.java).apply {
            // The stream URL and the event title are passed to PlayerActivity under these extra
            // keys.
            putExtra("stream_url", event.streamUrl)
            putExtra("channel_name", event.title)
        })
    }

    /**
     * The result is truncated, not rounded: 14 dp at density 2.75 is 38.5, which becomes 38 px.
     */
    private fun dpToPx(dp: Int) = (dp * resources.displayMetrics.density).toInt()
}
