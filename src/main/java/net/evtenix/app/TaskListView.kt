/*
 * Renders a task list screen from JSON sent through apply() and reports every user action back
 * through plugin.emit as a named event with a JSON payload. apply() merges header, filter, FAB and
 * theme settings into the views and flattens "sections" into Row objects, which are diffed against
 * the current rows and handed to the RecyclerView adapter. The adapter creates one of two VH
 * layouts by view type, and bind() then styles each row by its item kind. Taps, long presses,
 * check taps, drag reordering, pull to refresh, horizontal swipes and filter buttons all end in
 * emit calls. rows, filterIds, reorderMode, dark and muteToggle are shared by the adapter, the
 * touch callbacks and apply().
 */
package net.evtenix.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native task list: a header (title, menu button, filter toggle) above a
 * swipe-to-refresh list of rows, plus an optional floating action button.
 */
class TaskListView(private val plugin: NativeTaskListPlugin) : FrameLayout(plugin.context) {

    private val ctx: Context = plugin.context
    /**
     * Starts dark and changes only when apply() receives a "dark" key; a change rebinds every
     * visible row so card fills and text colours follow it.
     */
    var dark = true
    /**
     * Current background colour, kept between apply() calls when neither "bg" nor "dark" is sent.
     */
    private var bg = Pal.bg(true)

    private val header = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val titleRow = FrameLayout(ctx)
    private val titleView = TextView(ctx)
    private val menuBtn = ImageView(ctx)
    /**
     * With single selection and selection required, the user cannot uncheck the checked filter
     * button, so the checked-changed listener only needs to react to new checks.
     */
    private val toggle = MaterialButtonToggleGroup(ctx).apply {
        isSingleSelection = true; isSelectionRequired = true
    }
    private val refresh = SwipeRefreshLayout(ctx)
    private val recycler = RecyclerView(ctx)
    private val emptyView = TextView(ctx)
    private val fab = FloatingActionButton(ctx)

    /**
     * Parallel to filterTitles: index i here belongs to the toggle button whose view id is 100 +
     * i, and the listener and swiped() map between the two through that offset.
     */
    private var filterIds: List<String> = emptyList()
    private var filterTitles: List<String> = emptyList()
    /**
     * Localised captions for the built-in row menu, keyed by action id ("open", "submit",
     * "photo"); rowMenu falls back to English text for any key not present.
     */
    private var labels: Map<String, String> = emptyMap()
    /**
     * The adapter's backing list, replaced as a whole when apply() gets sections and rearranged in
     * place by drag moves.
     */
    private var rows: MutableList<Row> = mutableListOf()
    /**
     * Read live by the drag flags and rowMenu; rows also copy it into Row.reorder when they are
     * built, so both copies only agree after apply() delivers sections again.
     */
    private var reorderMode = false
    /**
     * When true, horizontal swipes are reported as "pageSwipe" instead of switching filters, and
     * they are detected even with fewer than two filters.
     */
    private var swipeEvents = false
    /**
     * One entry per header action; a single entry is emitted directly on tap, while several open a
     * popup.
     */
    private var headerMenu: List<Triple<String, String, String>> = emptyList()  // id,title,symbol
    /**
     * Ids whose "checked" flag was true; when this set is not empty the header popup shows its
     * items as an exclusive checkable group.
     */
    private var headerChecked: Set<String> = emptySet()

    // Stage rows can be dragged only in reorder mode; the new stage order is emitted when the drag ends.
    private val touch = ItemTouchHelper(object : ItemTouchHelper.Callback() {
        // getOrNull returns null for a NO_POSITION (-1) holder, and such a holder gets no movement
        // flags.
        override fun getMovementFlags(rv: RecyclerView, vh: RecyclerView.ViewHolder): Int {
            val row = rows.getOrNull(vh.bindingAdapterPosition) ?: return 0
            if (reorderMode && row.item.kind == "stage" && row.item.id != "s:\u2014")
                return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
            return 0
        }

        override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder,
                            target: RecyclerView.ViewHolder): Boolean {
            val from = vh.bindingAdapterPosition
            val to = target.bindingAdapterPosition
            // Refusing non-stage targets keeps a dragged stage from landing among task rows.
            // Example: rows [A,B,C], from 0 to 2: removeAt(0) leaves [B,C], then add(2, A) gives
            // [B,C,A], matching notifyItemMoved(0, 2).
            if (from >= 0 && to >= 0 && rows[to].item.kind == "stage") {
                rows.add(to, rows.removeAt(from))
                adapter.notifyItemMoved(from, to)
                return true
            }
            return false
        }

        // Runs once a drag interaction ends, even if nothing moved, and reports every stage id in
        // its current order so the receiver can store the whole sequence.
        override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
            super.clearView(rv, vh)
            val ids = JSONArray()
            for (row in rows.filter { it.item.kind == "stage" }) ids.put(row.item.id)
            plugin.emit("reorder", JSONObject().put("ids", ids))
        }

        // Swiping rows away and long-press dragging are both off; a drag starts only from the
        // handle's touch listener in bind().
        override fun isItemViewSwipeEnabled() = false

        override fun isLongPressDragEnabled() = false

        override fun onSwiped(vh: RecyclerView.ViewHolder, dir: Int) {}
    })

    /**
     * Lazy, so the object is created on first access, which comes from the theme check in apply()
     * or from the assignment at the end of init.
     */
    private val adapter by lazy {
        object : RecyclerView.Adapter<VH>() {
            override fun getItemCount() = rows.size
            /**
             * View type 1 makes VH build the three-tile photo layout; every other kind shares the
             * regular row layout.
             */
            override fun getItemViewType(pos: Int) = if (rows[pos].item.kind == "photorow") 1 else 0
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
                val root = FrameLayout(ctx)
                root.layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                return VH(root, viewType == 1)
            }
            override fun onBindViewHolder(holder: VH, pos: Int) {
                bind(holder, rows[pos])
            }
        }
    }

    /**
     * Builds the view tree once: header column (title row plus scrollable filter toggle) above the
     * refresh-wrapped list, with the empty text and FAB overlaid in this FrameLayout.
     */
    init {
        setTsz(titleView, 28f)
        titleView.typeface = Typeface.DEFAULT_BOLD
        titleView.maxLines = 1
        menuBtn.scaleType = ImageView.ScaleType.CENTER
        menuBtn.visibility = GONE
        menuBtn.isClickable = true
        titleRow.addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.START).apply {
            // The 60dp right margin keeps a long title clear of the 44dp menu button and its 12dp
            // margin on the same row.
            leftMargin = dp(20); rightMargin = dp(60)
        })
        titleRow.addView(menuBtn, LayoutParams(dp(44), dp(44),
            Gravity.CENTER_VERTICAL or Gravity.END).apply { rightMargin = dp(12) })
        header.addView(titleRow, LinearLayout.LayoutParams(MATCH_PARENT, dp(52)))
        val toggleScroll = HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false
            isFillViewport = true
            addView(toggle, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        header.addView(toggleScroll, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            leftMargin = dp(16); rightMargin = dp(16); bottomMargin = dp(8)
        })
        // Ignores uncheck callbacks and any change made while muteToggle is set, so programmatic
        // checks from apply() or swiped() do not emit a duplicate "filter" event.
        toggle.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked || muteToggle) return@addOnButtonCheckedListener
            // Maps the button id back to the filter index. Example: checkedId 102 gives idx 2 and
            // emits filterIds[2]; ids outside the current filters are ignored.
            val idx = checkedId - 100
            if (idx in filterIds.indices)
                plugin.emit("filter", JSONObject().put("id", filterIds[idx]))
        }

        recycler.layoutManager = LinearLayoutManager(ctx)
        recycler.clipToPadding = false
        // With no item animator, updates dispatched by DiffUtil and by drag moves take effect
        // without item animations.
        recycler.itemAnimator = null
        touch.attachToRecyclerView(recycler)
        // A mostly horizontal swipe over the list switches to the neighbouring filter
        // (or is reported as a page swipe when swipeMode is "event").
        val slop = ViewConfiguration.get(ctx).scaledTouchSlop
        // Gesture state shared by the helper functions and the touch listener below; ACTION_DOWN
        // resets it so each gesture fires at most one swipe.
        var downX = 0f; var downY = 0f; var swipeNow = false; var fired = false
        // A move counts as horizontal when its x distance exceeds the threshold and is more than
        // 1.5 times its y distance. Example: dx 80, dy 40 passes (80 > 60), while dx 80, dy 60
        // fails (80 < 90).
        fun horizontal(e: MotionEvent, threshold: Float): Boolean {
            val dx = e.x - downX
            val dy = e.y - downY
            return (filterIds.size > 1 || swipeEvents) && kotlin.math.abs(dx) > threshold &&
                kotlin.math.abs(dx) > kotlin.math.abs(dy) * 1.5f
        }
        // Fires only once per gesture, only after interception began, and only when the total
        // horizontal travel reaches 70dp.
        fun complete(e: MotionEvent) {
            if (fired || !swipeNow || !horizontal(e, dp(70).toFloat())) return
            fired = true
            // A leftward finger move (negative dx) means dir 1, the next filter; a rightward move
            // means -1, the previous one.
            swiped(if (e.x - downX < 0) 1 else -1)
        }
        recycler.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            // Once a move passes twice the touch slop horizontally, returning true steals the rest
            // of the gesture from the rows and the parent is asked not to intercept, which keeps
            // the pull-to-refresh container out of it.
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> { downX = e.x; downY = e.y; swipeNow = false; fired = false }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE -> {
                        if (!swipeNow && horizontal(e, slop * 2f)) {
                            swipeNow = true
                            rv.parent?.requestDisallowInterceptTouchEvent(true)
                        }
                        // An ACTION_UP can reach the intercept step before interception has begun,
                        // so completion is checked here as well as in onTouchEvent; the fired flag
                        // stops a second call.
                        if (e.actionMasked == MotionEvent.ACTION_UP) complete(e)
                    }
                    // A cancelled gesture drops the swipe state so no later event completes it.
                    MotionEvent.ACTION_CANCEL -> swipeNow = false
                }
                return swipeNow
            }
            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
                if (e.actionMasked == MotionEvent.ACTION_UP) complete(e)
            }
        })
        refresh.addView(recycler, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        refresh.setColorSchemeColors(Pal.ACCENT)
        // Only reports the pull; the spinner keeps running until the host calls endRefresh().
        refresh.setOnRefreshListener { plugin.emit("refresh", JSONObject()) }
        setTsz(emptyView, 14f)
        emptyView.gravity = Gravity.CENTER
        emptyView.setPadding(dp(32), 0, dp(32), 0)
        emptyView.visibility = GONE
        fab.visibility = GONE
        fab.backgroundTintList = tint(Pal.ACCENT)
        fab.imageTintList = tint(Color.WHITE)
        fab.setOnClickListener { plugin.emit("fabTap", JSONObject()) }
        // The refresh container takes all height below the header through weight 1 with height 0.
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        col.addView(header, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        col.addView(refresh, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        addView(col, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        addView(emptyView, LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))
        addView(fab, LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.END).apply {
            rightMargin = dp(18)
        })
        // Applies the current tab bar height once at creation; the host can call updateInsets
        // again when it changes.
        updateInsets(NativeHost.tabBarDp)
        recycler.adapter = adapter
    }

    private fun dp(v: Int): Int = dp(ctx, v)

    /** Keeps the list end and the FAB clear of the tab bar. */
    fun updateInsets(tabDp: Float) {
        val pad = dp(tabDp.toInt()) + dp(8)
        recycler.setPadding(0, 0, 0, pad)
        (fab.layoutParams as? LayoutParams)?.bottomMargin = pad + dp(6)
        fab.requestLayout()
    }

    private object Colors {
        /**
         * Keeps the colour's RGB bits and replaces its alpha with a scaled to 0..255. Example: a =
         * 0.13 gives 33 as the alpha byte.
         */
        fun alpha(c: Int, a: Float): Int = c and 0xffffff or ((a * 255).toInt() shl 24)
    }

    /**
     * Horizontal start offset for the next slideIn; swiped() sets it and slideIn resets it to 0,
     * so a later call starts in place.
     */
    private var slideFrom = 0f

    /**
     * Swipe to the next/previous filter: the list fades out towards the opposite
     * side, `filter` is emitted, and the new rows slide in via `slideIn`.
     */
    private fun swiped(dir: Int) {
        // In event mode the host decides what a swipe does; no filter changes here.
        if (swipeEvents) {
            plugin.emit("pageSwipe", JSONObject().put("dir", dir))
            return
        }
        // Finds the checked button by scanning the toggle children; with no checked button the
        // swipe does nothing.
        val cur = (0 until toggle.childCount).firstOrNull {
            val b = toggle.getChildAt(it); b is MaterialButton && b.isChecked } ?: return
        val next = cur + dir
        // Filters do not wrap: swiping past the first or last filter is ignored.
        if (next !in filterIds.indices) return
        // Example: width 1000, dir 1: the list fades while moving to -400, and the new rows later
        // enter from +400, so content appears to come from the side the finger left.
        slideFrom = width * dir * 0.4f
        refresh.animate().alpha(0f).translationX(-dir * width * .4f).setDuration(130)
            .withEndAction {
                // The button is checked with muteToggle set so its listener stays silent, then
                // "filter" is emitted exactly once here.
                muteToggle = true; toggle.check(next + 100); muteToggle = false
                plugin.emit("filter", JSONObject().put("id", filterIds[next]))
                // Fallback in case no new rows arrive to trigger the slide-in.
                postDelayed({ slideIn() }, 500)
            }.start()
    }

    /** Fades the list back in and slides it from the side it left. */
    fun slideIn() {
        // Does nothing when the list is already fully visible and in place, so the post from
        // apply() and the delayed fallback can both call it.
        if (refresh.alpha >= 1f && refresh.translationX == 0f) return
        refresh.translationX = slideFrom; slideFrom = 0f
        refresh.animate().alpha(1f).translationX(0f).setDuration(200).start()
    }

    /**
     * Partial update: most keys change state only when present, so callers can send only what
     * changed. "fabLabel" is the exception and resets to "Add" when absent, and the menu tint and
     * toggle styling are reapplied on every call.
     */
    fun apply(c: JSONObject) {
        val wasDark = dark
        if (c.has("dark")) dark = c.optBoolean("dark", true)
        // The theme flip rebinds the existing rows right away, before any new sections below
        // replace them.
        if (wasDark != dark) adapter.notifyDataSetChanged()   // theme flip on visible rows
        val bgs = c.optString("bg").takeIf { it.isNotEmpty() }
        // Resolution order: a non-empty "bg" is parsed, falling back to the theme colour if
        // parsing fails; without "bg", a present "dark" key picks the theme colour; otherwise the
        // previous colour stays.
        bg = bgs?.let { Pal.parse(it) ?: Pal.bg(dark) } ?: if (c.has("dark")) Pal.bg(dark) else bg
        setBackgroundColor(bg)
        titleView.setTextColor(Pal.text(dark))
        emptyView.setTextColor(Pal.text2(dark))
        refresh.setProgressBackgroundColorSchemeColor(Pal.card(dark))
        // Labels are replaced as a whole, not merged, so keys left out fall back to the English
        // defaults in rowMenu.
        if (c.has("labels")) c.optJSONObject("labels")?.let { o ->
            labels = o.keys().asSequence().associateWith { o.optString(it) }
        }
        if (c.has("title")) titleView.text = c.optString("title")
        // A present but non-array "headerMenu" becomes an empty list, which hides the menu button.
        if (c.has("headerMenu")) {
            val arr = c.optJSONArray("headerMenu") ?: JSONArray()
            headerMenu = (0 until arr.length()).map { arr.getJSONObject(it).let {
                Triple(it.optString("id"), it.optString("title"), it.optString("symbol"))
            } }
            // The same array is walked a second time to gather the ids flagged as checked for the
            // popup.
            headerChecked = (0 until arr.length()).map { arr.getJSONObject(it) }
                .filter { it.optBoolean("checked") }.map { it.optString("id") }.toSet()
            menuBtn.visibility = if (headerMenu.isEmpty()) GONE else VISIBLE
            // A single action shows its own symbol, or the share-style default when it has none;
            // several actions show the ellipsis symbol.
            val sym = if (headerMenu.size == 1) headerMenu[0].third.ifEmpty { "square.and.arrow.up" }
                      else "ellipsis.circle"
            // Symbols.res results of 0 are treated as unknown names and replaced by the bundled
            // dots drawable.
            menuBtn.setImageResource(Symbols.res(ctx, sym).takeIf { it != 0 }
                ?: R.drawable.p_dots_three_circle_regular)
            // The click listener reads headerMenu when tapped, so it uses whatever list the latest
            // apply() stored.
            menuBtn.setOnClickListener {
                if (headerMenu.size == 1) plugin.emit("headerMenu", JSONObject().put("action", headerMenu[0].first))
                else popup(menuBtn, headerMenu.map { Triple(it.first, it.second, false) }, headerChecked) {
                    plugin.emit("headerMenu", JSONObject().put("action", it)) }
            }
        }
        menuBtn.imageTintList = tint(Pal.accent(dark))
        // Any value other than "event" turns event mode off.
        if (c.has("swipeMode")) swipeEvents = c.optString("swipeMode") == "event"
        if (c.has("showHeader")) header.visibility =
            if (c.optBoolean("showHeader")) VISIBLE else GONE
        fab.contentDescription = if (c.has("fabLabel")) c.optString("fabLabel") else "Add"
        if (c.has("fab")) fab.visibility = if (c.optBoolean("fab")) VISIBLE else GONE
        if (c.has("reorder")) reorderMode = c.optBoolean("reorder")
        // An unknown fabIcon falls back to the plus drawable; without the key, the plus is set
        // only if the FAB has no image yet, so an earlier custom icon survives.
        if (c.has("fabIcon"))
            fab.setImageResource(Symbols.res(ctx, c.optString("fabIcon")).takeIf { it != 0 }
                ?: R.drawable.p_plus_regular)
        else if (fab.drawable == null) fab.setImageResource(R.drawable.p_plus_regular)
        if (c.has("empty")) emptyView.text = c.optString("empty")

        if (c.has("filters")) {
            val arr = c.optJSONArray("filters") ?: JSONArray()
            val ids = (0 until arr.length()).map { arr.getJSONObject(it).optString("id") }
            val titles = (0 until arr.length()).map { arr.getJSONObject(it).optString("title") }
            // Rebuilding only on a change keeps the current checked state across apply() calls
            // that repeat the same filters.
            if (ids != filterIds || titles != filterTitles) {     // rebuild only when the filters change
                filterIds = ids; filterTitles = titles
                // Removing and adding buttons happens while muted, so the rebuild emits no
                // "filter" event.
                muteToggle = true
                toggle.removeAllViews()
                titles.forEachIndexed { i, t ->
                    val b = MaterialButton(ctx, null,
                        com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                        // The view id 100 + i is the link the listeners use to find filterIds[i].
                        id = 100 + i; text = t; isAllCaps = false
                        setTsz(this, 13f); maxLines = 1; isCheckable = true
                        insetTop = 0; insetBottom = 0
                        minHeight = dp(40); minimumHeight = dp(40)
                        setPadding(dp(14), 0, dp(14), 0)
                    }
                    // Up to three filters share the width equally.
                    toggle.addView(b, if (titles.size <= 3)
                        LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                    else LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
                }
                muteToggle = false
            }
            // Hide the toggle's scroll container when there are no filters.
            (toggle.parent as View).visibility = if (filterIds.isEmpty()) GONE else VISIBLE
        }
        // Applied after any rebuild so it can check a newly created button; an id not among the
        // filters is ignored, and an already-checked button is left alone.
        c.optString("selected").takeIf { it.isNotEmpty() }?.let { sel ->
            val idx = filterIds.indexOf(sel)
            // The muted check keeps a host-chosen selection from echoing back as a "filter" event.
            if (idx >= 0 && toggle.checkedButtonId != idx + 100) {
                muteToggle = true; toggle.check(idx + 100); muteToggle = false
            }
        }
        // Runs on every apply() so a theme change also restyles existing filter buttons.
        styleToggle()

        // Sections only group the input: their items are flattened into one row list and the
        // sections add no rows of their own.
        c.optJSONArray("sections")?.let { sections ->
            val flat = mutableListOf<Row>()
            for (s in 0 until sections.length()) {
                val body = sections.getJSONObject(s).optJSONArray("items") ?: JSONArray()
                // Consecutive card rows form one group; first/last mark the group's ends.
                fun isCardAt(i: Int): Boolean = i in 0 until body.length() &&
                    body.getJSONObject(i).optString("kind", "task")
                        .let { it in setOf("task", "stage", "projectcard", "alert", "note") }
                // Example for items [heading, task, task, note, plain]: heading first; task one
                // first; task two neither; note last; plain last, since it is the final item.
                // Cards of different kinds join one group, and groups never span sections because
                // isCardAt checks bounds within one section.
                for (j in 0 until body.length()) {
                    // A kind missing from the JSON counts as "task", so such items are cards.
                    val isCard = isCardAt(j)
                    flat += Row(
                        TLItem.from(body.getJSONObject(j)),
                        first = if (isCard) !isCardAt(j - 1) else j == 0,
                        last = if (isCard) !isCardAt(j + 1) else j == body.length() - 1,
                        reorder = reorderMode)
                }
            }
            // Rows match by id and are rebound when the Row values differ under ==.
            val old = rows
            val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize() = old.size
                override fun getNewListSize() = flat.size
                override fun areItemsTheSame(o: Int, n: Int) = old[o].item.id == flat[n].item.id
                override fun areContentsTheSame(o: Int, n: Int) = old[o] == flat[n]
            })
            // rows is swapped before dispatching so the adapter reports the new size while the
            // notifications are applied.
            rows = flat
            diff.dispatchUpdatesTo(adapter)
            // The empty text sits lower when the header is visible so it clears the title and
            // filter rows.
            emptyView.visibility = if (flat.isEmpty()) VISIBLE else GONE
            (emptyView.layoutParams as LayoutParams).topMargin = dp(if (header.visibility == VISIBLE) 120 else 60)
            // A list left faded by swiped() slides back in after the new rows are laid out; a
            // visible list is untouched.
            if (refresh.alpha < 1f) post { slideIn() }
        }
    }

    /**
     * Set around every programmatic toggle change so the button listener ignores it.
     */
    private var muteToggle = false

    /** Checked segment: orange fill with white label; unchecked: outline with text colour. */
    private fun styleToggle() {
        // ColorStateList uses the first matching state set, so the checked entry must come before
        // the empty catch-all.
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
        for (i in 0 until toggle.childCount) {
            val b = toggle.getChildAt(i) as MaterialButton
            b.backgroundTintList = ColorStateList(states,
                intArrayOf(Pal.ACCENT, Color.TRANSPARENT))
            b.setTextColor(ColorStateList(states,
                intArrayOf(Color.WHITE, Pal.text(dark))))
            b.strokeColor = tint(Pal.line(dark))
        }
    }

    /**
     * The host calls this after handling "refresh"; the refresh listener itself never stops the
     * spinner.
     */
    fun endRefresh() { refresh.isRefreshing = false }

    /** Action popup. Triple: id, title, destructive. */
    private fun popup(anchor: View, items: List<Triple<String, String, Boolean>>,
                      checked: Set<String> = emptySet(), handle: (String) -> Unit) {
        // The popup uses a context themed for the current dark setting so its colours match the
        // list.
        val themed = themed(plugin.activity, dark)
        val p = PopupMenu(themed, anchor)
        items.forEachIndexed { i, (_, t, destructive) ->
            val title: CharSequence = if (destructive) SpannableString(t).apply {
                setSpan(ForegroundColorSpan(Pal.danger(dark)), 0, length, 0)
            } else t
            // Item id and order are the list index, so the click handler can map the chosen item
            // back to its action id.
            val mi = p.menu.add(0, i, i, title)
            if (checked.isNotEmpty()) { mi.isCheckable = true; mi.isChecked = items[i].first in checked }
        }
        // Exclusive checkable group: the checked items appear as radio choices.
        if (checked.isNotEmpty()) p.menu.setGroupCheckable(0, true, true)
        // Returning true consumes the click after handing the action id to the caller.
        p.setOnMenuItemClickListener { handle(items[it.itemId].first); true }
        p.show()
    }

    /**
     * Maps a task status to its lead icon and tint; any other status, including an empty one, gets
     * the plain circle in a fixed blue.
     */
    private fun statusStyle(s: String): Pair<Int, Int> = when (s) {
        "tool" -> R.drawable.p_wrench_fill to Pal.text2(dark)
        "tool-site" -> R.drawable.p_buildings_fill to Pal.ACCENT
        "tool-worker" -> R.drawable.p_user_fill to if (dark) 0xFF4ADE80.toInt() else 0xFF16A34A.toInt()
        "member" -> R.drawable.p_user_circle_fill to Pal.text2(dark)
        "member-on" -> R.drawable.p_user_circle_fill to if (dark) 0xFF4ADE80.toInt() else 0xFF16A34A.toInt()
        "member-away" -> R.drawable.p_user_circle_fill to Pal.danger(dark)
        "approved" -> R.drawable.p_check_circle_fill to if (dark) 0xFF4ADE80.toInt() else 0xFF16A34A.toInt()
        "pending" -> R.drawable.p_clock_fill to 0xFFF59E0B.toInt()
        "rejected" -> R.drawable.p_arrow_uup_left_fill to Pal.danger(dark)
        "overdue" -> R.drawable.p_warning_fill to Pal.danger(dark)
        else -> R.drawable.p_circle_regular to 0xFF4A80C1.toInt()
    }

    /**
     * Each holder builds one of two layouts once, chosen by kindPhoto; the views of the other
     * layout stay unattached.
     */
    inner class VH(val root: FrameLayout, val kindPhoto: Boolean) : RecyclerView.ViewHolder(root) {
        /**
         * The progress ring is created per bind for project cards and must be removed on rebind,
         * because the holder may be recycled to a different row.
         */
        var ring: View? = null
        // regular rows
        val content = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        val icon = ImageView(ctx)
        val texts = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val title = TextView(ctx); val sub = TextView(ctx)
        val value = TextView(ctx); val count = TextView(ctx)
        val badgeText = TextView(ctx)
        val mark = ImageView(ctx)
        val chev = ImageView(ctx)
        val handle = ImageView(ctx)
        val divider = View(ctx)
        val checkHit = View(ctx)   // tap area over the leading icon for checking a task
        // photorow
        val photos = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        val tiles = ArrayList<FrameLayout>()
        val tileImg = ArrayList<ImageView>()
        val tilePlay = ArrayList<ImageView>()
        val tileCheck = ArrayList<ImageView>()

        init {
            if (kindPhoto) {
                for (i in 0 until 3) {     // three equal tiles
                    // Tiles clip to their background outline so the rounded background set in
                    // bindPhotos also rounds the image.
                    val tile = SquareFrame(ctx).apply { clipToOutline = true
                        outlineProvider = ViewOutlineProvider.BACKGROUND }
                    val img = ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
                    val play = ImageView(ctx).apply {
                        setImageResource(R.drawable.p_play_circle_fill)
                        imageTintList = tint(Color.WHITE)
                        visibility = GONE
                    }
                    val tick = ImageView(ctx).apply { visibility = GONE }
                    tile.addView(img, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                    tile.addView(play, FrameLayout.LayoutParams(dp(34), dp(34), Gravity.CENTER))
                    // selection mark in the tile's top-end corner
                    tile.addView(tick, FrameLayout.LayoutParams(dp(24), dp(24), Gravity.TOP or Gravity.END)
                        .apply { topMargin = dp(6); rightMargin = dp(6) })
                    photos.addView(tile, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                        if (i > 0) leftMargin = dp(4)
                    })
                    tiles += tile; tileImg += img; tilePlay += play; tileCheck += tick
                }
                root.addView(photos, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    leftMargin = dp(16); rightMargin = dp(16); topMargin = dp(2); bottomMargin = dp(2)
                })
            } else {
                title.maxLines = 2
                title.ellipsize = TextUtils.TruncateAt.END
                setTsz(sub, 12.5f); sub.maxLines = 2
                sub.ellipsize = TextUtils.TruncateAt.END
                texts.addView(title); texts.addView(sub)
                setTsz(value, 15f); value.typeface = Typeface.DEFAULT_BOLD
                setTsz(badgeText, 12f); badgeText.typeface = Typeface.DEFAULT_BOLD
                badgeText.setTextColor(Color.WHITE)
                badgeText.gravity = Gravity.CENTER
                badgeText.minWidth = dp(24); badgeText.minHeight = dp(24)
                badgeText.setPadding(dp(4), 0, dp(4), 0)
                setTsz(count, 12f)
                // Child order in the row is icon, texts, value, badge, count, mark, handle,
                // chevron; a progress ring, when present, is inserted before the icon.
                content.addView(icon, LinearLayout.LayoutParams(dp(26), dp(26)).apply { rightMargin = dp(14) })
                content.addView(texts, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                content.addView(value, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = dp(8) })
                content.addView(badgeText, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = dp(8) })
                content.addView(count, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = dp(8) })
                content.addView(mark, LinearLayout.LayoutParams(dp(20), dp(20)).apply { leftMargin = dp(8) })
                content.addView(handle, LinearLayout.LayoutParams(dp(24), dp(24)).apply { leftMargin = dp(8) })
                content.addView(chev, LinearLayout.LayoutParams(dp(16), dp(16)).apply { leftMargin = dp(8) })
                root.addView(content, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { leftMargin = dp(16); rightMargin = dp(14) })
                // divider starts past the leading icon
                root.addView(divider, FrameLayout.LayoutParams(MATCH_PARENT, 1, Gravity.BOTTOM).apply { leftMargin = dp(56) })
                // Added last, this 58dp strip sits above the leading icon area and receives taps
                // there before the row does.
                root.addView(checkHit, FrameLayout.LayoutParams(dp(58), MATCH_PARENT, Gravity.START))
            }
        }
    }

    /**
     * Styles a recycled holder for one row: margins and card background first, then a full reset
     * of optional views, then kind-specific content, and finally the click handlers.
     */
    private fun bind(h: VH, row: Row) {
        val item = row.item
        val card = item.kind in setOf("task","stage","projectcard","alert","note")
        (h.root.layoutParams as RecyclerView.LayoutParams).let { lp ->
            lp.leftMargin = dp(16)
            lp.rightMargin = dp(16)
            // Only the first row of a group gets top spacing: 10dp for a card group, 4dp for a
            // non-card first row.
            lp.topMargin = if (row.first) dp(if (card) 10 else 4) else 0
            h.root.layoutParams = lp
        }

        if (h.kindPhoto) bindPhotos(h, item)
        else {
            // Alert cards use their tint (danger by default) at 13% alpha and notes use danger at
            // 10%; all other cards use the plain card colour.
            val fill = when (item.kind) {
                "alert" -> Colors.alpha(item.tint ?: Pal.danger(dark), 0.13f)
                "note" -> Colors.alpha(Pal.danger(dark), 0.10f)
                else -> Pal.card(dark)
            }
            if (card) {
                // Only the ends of a card group get rounded corners.
                val radius = dp(16).toFloat()
                // Example: a group of one card is both first and last, so all four corners get
                // 16dp; a middle card stays square.
                val tl = if (row.first) radius else 0f
                val bl = if (row.last) radius else 0f
                // The eight radii are x/y pairs for top-left, top-right, bottom-right and
                // bottom-left, so tl rounds both top corners and bl both bottom corners.
                h.root.background = GradientDrawable().apply {
                    this.setColor(fill)
                    cornerRadii = floatArrayOf(tl, tl, tl, tl, bl, bl, bl, bl)
                }
                val a = TypedValue()
                ctx.theme.resolveAttribute(android.R.attr.selectableItemBackground, a, true)
                // The theme's selectable item background gives card rows a touch feedback layer.
                h.root.foreground = ctx.getDrawable(a.resourceId)
            } else {
                h.root.background = null
                h.root.foreground = null
            }
            h.divider.setBackgroundColor(Pal.line(dark))
            // Dividers separate cards inside a group; the last card of a group has none.
            h.divider.visibility = if (card && !row.last) VISIBLE else GONE

            // reset recycled state
            h.ring?.let { h.content.removeView(it) }; h.ring = null
            h.icon.visibility = GONE; h.value.visibility = GONE
            h.badgeText.visibility = GONE; h.icon.background = null; h.icon.clipToOutline = false
            h.icon.scaleType = ImageView.ScaleType.FIT_CENTER; h.icon.tag = null
            h.count.visibility = GONE
            h.mark.visibility = GONE; h.handle.visibility = GONE; h.chev.visibility = GONE
            h.checkHit.visibility = GONE
            h.root.isClickable = false; h.root.setOnClickListener(null); h.root.setOnLongClickListener(null)

            val textColor = Pal.text(dark); val textSubColor = Pal.text2(dark)
            h.title.setTextColor(textColor); h.sub.setTextColor(textSubColor)
            h.title.typeface = Typeface.DEFAULT; setTsz(h.title, 16f)

            h.title.text = item.title
            // Clears any strike-through left from a recycled task row.
            h.title.paintFlags = h.title.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            h.sub.text = item.subtitle; h.sub.visibility = if (item.subtitle.isNotEmpty()) VISIBLE else GONE

            h.content.minimumHeight=dp(if(card)56 else 0)
            h.content.setPadding(0,dp(if(card)10 else 6),0,dp(if(card)10 else 6))

            // sec is the row's tint or the accent; tap holds the event each kind emits on a row
            // tap, and null leaves the row non-clickable.
            val sec = item.tint ?: Pal.ACCENT; var tap: String? = null
            when (item.kind) {
                "alert" -> {
                    // An alert without a symbol uses the danger colour; with a symbol it uses the
                    // item tint, and an unknown symbol still falls back to the countdown icon.
                    val ac = if (item.symbol.isEmpty()) Pal.danger(dark) else sec
                    setTsz(h.title, 20f); h.title.typeface = Typeface.DEFAULT_BOLD
                    h.title.setTextColor(ac); setTsz(h.sub, 13f)
                    bindLead(h, if (item.symbol.isNotEmpty()) Symbols.res(ctx, item.symbol).takeIf { r -> r != 0 }
                        ?: R.drawable.p_clock_countdown_fill else R.drawable.p_clock_countdown_fill, ac, 30)
                    bindChev(h, false); tap = "rowTap"
                }
                "heading" -> { h.title.text = item.title.uppercase()
                    setTsz(h.title, 12f); h.title.typeface = Typeface.DEFAULT_BOLD
                    h.title.setTextColor(textSubColor) }
                "note" -> { setTsz(h.title, 15f); h.title.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    h.title.setTextColor(Pal.danger(dark)) }
                "stage" -> {
                    // Urgent stages show their subtitle in the danger colour; the lead is a 12dp
                    // dot in the stage tint.
                    h.title.text = item.title.uppercase(); setTsz(h.title, 13f); h.title.typeface = Typeface.DEFAULT_BOLD
                    h.title.setTextColor(textSubColor); h.sub.setTextColor(if (item.urgent) Pal.danger(dark) else textSubColor)
                    setTsz(h.sub, 12f); bindLead(h, R.drawable.p_circle_fill, sec, 12)
                    h.count.text = item.count; h.count.setTextColor(textSubColor); h.count.visibility = VISIBLE
                    // In reorder mode the stage shows a handle instead of a chevron and gets no
                    // tap event.
                    if (row.reorder) {    // drag handle
                        h.handle.setImageResource(R.drawable.p_list_bullets_regular)
                        h.handle.imageTintList = tint(textSubColor)
                        h.handle.visibility = VISIBLE
                        // ACTION_DOWN on the handle starts the drag immediately; returning false
                        // lets the event continue to the rest of the touch handling.
                        h.handle.setOnTouchListener { _, e -> if (e.action == MotionEvent.ACTION_DOWN) touch.startDrag(h); false }
                    } else { bindChev(h, !item.collapsed); tap = "stageTap" }
                }
                "project" -> {
                    // Project rows are tappable only when they have a subtitle, and then they emit
                    // "addressTap".
                    setTsz(h.title, 18f); h.title.typeface = Typeface.DEFAULT_BOLD
                    h.sub.setTextColor(Pal.accent(dark)); setTsz(h.sub, 13f)
                    bindLead(h, R.drawable.p_map_pin_fill, Pal.ACCENT, 24)
                    tap = if (item.subtitle.isNotEmpty()) "addressTap" else null
                }
                "projectcard" -> {   // progress ring and badge
                    setTsz(h.title, 17f); h.title.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    // A negative percent means no ring; otherwise a new ring goes in front of the
                    // icon and is recorded for removal on the next bind.
                    if (item.percent >= 0) {
                        val ring = ProgressRing(ctx, item.percent, sec, Pal.subtle(dark), textColor)
                        h.ring = ring
                        h.content.addView(ring, 0, LinearLayout.LayoutParams(dp(44), dp(44)).apply { rightMargin = dp(12) })
                    }
                    if (item.badgeText.isNotEmpty()) {
                        h.badgeText.text = item.badgeText
                        h.badgeText.background = roundRect(Pal.DANGER, dp(12))
                        h.badgeText.visibility = VISIBLE
                    }
                    bindChev(h, false); tap = "rowTap"
                }
                "task" -> {
                    h.title.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    // A custom symbol that does not resolve falls back to the status icon but
                    // keeps the item tint instead of the status colour.
                    val (ic, t2) = statusStyle(item.status)
                    if (item.struck) { h.title.paintFlags = h.title.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                        h.title.setTextColor(textSubColor) }
                    // a custom symbol uses the item tint instead of the status colour
                    if (item.symbol.isNotEmpty()) bindLead(h, Symbols.res(ctx, item.symbol).takeIf { r -> r != 0 }
                        ?: ic, sec, 26)
                    else bindLead(h, ic, t2, 26)
                    // avatar: initials in a tinted circle, replaced by the photo once loaded
                    if (item.avatar.isNotEmpty() || item.initials.isNotEmpty()) {
                        // The tint is cleared so the initials bitmap and the loaded photo keep
                        // their own colours; the icon grows to a 36dp circle clipped to its oval
                        // background.
                        h.icon.imageTintList = null
                        (h.icon.layoutParams as LinearLayout.LayoutParams).run { width = dp(36); height = dp(36) }
                        h.icon.outlineProvider = ViewOutlineProvider.BACKGROUND
                        h.icon.background = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL; setColor(item.tint ?: Pal.ACCENT) }
                        h.icon.clipToOutline = true
                        h.icon.scaleType = ImageView.ScaleType.CENTER_CROP
                        h.icon.setImageBitmap(initialsBitmap(item.initials, dp(36)))
                        // The initials stay visible until Thumbs.load replaces them; with initials
                        // but no avatar they remain.
                        if (item.avatar.isNotEmpty()) Thumbs.load(item.avatar, h.icon, true)
                    }
                    // A value and the attendance mark are exclusive: rows with a value show
                    // neither mark nor chevron, and rows without one always get a chevron.
                    if (item.value.isNotEmpty()) {
                        h.value.text = item.value; h.value.setTextColor(textColor)
                        h.value.visibility = VISIBLE
                    } else {    // attendance status mark
                        // Unknown or empty badge values show no mark.
                        val badgeMark = when (item.badge) {
                            "came", "green" -> R.drawable.p_check_circle_fill to 0xFF2F9E5B.toInt()
                            "late" -> R.drawable.p_clock_fill to 0xFFF59E0B.toInt()
                            "absent" -> R.drawable.p_xcircle_fill to Pal.danger(dark)
                            "red" -> R.drawable.p_warning_circle_fill to Pal.danger(dark)
                            else -> null
                        }
                        if (badgeMark != null) { h.mark.setImageResource(badgeMark.first)
                            h.mark.imageTintList = tint(badgeMark.second); h.mark.visibility = VISIBLE }
                        bindChev(h, false)
                    }
                    // The check area appears only for checkable tasks and never in reorder mode,
                    // so it cannot compete with dragging.
                    if (item.checkable && !row.reorder) {
                        h.checkHit.visibility = VISIBLE
                        h.checkHit.setOnClickListener { plugin.emit("check",
                            JSONObject().put("id", item.id)) }
                    }
                    tap = "rowTap"
                }
                "plain" -> { setTsz(h.title, 13f); h.title.setTextColor(textSubColor) }
                else -> { h.title.text = item.title.uppercase()
                    setTsz(h.title, 12f); h.title.typeface = Typeface.DEFAULT_BOLD
                    h.title.setTextColor(Pal.danger(dark)) }
            }
            // row.reorder is the flag captured when the rows were built, so rows stay inert until
            // apply() rebuilds them after a mode change.
            if (tap != null && !row.reorder) {
                val event: String = tap
                h.root.isClickable = true
                h.root.setOnClickListener { plugin.emit(event, JSONObject().put("id", item.id)) }
                // The long press is consumed, so no click event follows it.
                h.root.setOnLongClickListener { rowMenu(h.root, item); true }
            }
        }
    }

    /**
     * Expanded shows a down caret and collapsed a right caret; both use the secondary text colour.
     */
    private fun bindChev(h: VH, expanded: Boolean) {
        h.chev.setImageResource(if (expanded) R.drawable.p_caret_down_regular else R.drawable.p_caret_right_regular)
        h.chev.imageTintList = tint(Pal.text2(dark)); h.chev.visibility = VISIBLE
    }

    /**
     * Sets the lead icon's resource, tint and square size. Example: s = 26 makes it 26dp by 26dp,
     * which also undoes the 36dp avatar size of a recycled row.
     */
    private fun bindLead(h: VH, res: Int, color: Int, s: Int) {
        h.icon.setImageResource(res); h.icon.imageTintList = tint(color); h.icon.visibility = VISIBLE
        (h.icon.layoutParams as LinearLayout.LayoutParams).apply { width = dp(s); height = dp(s) }
    }

    private fun rowMenu(anchor: View, item: TLItem) {
        // Checks the live reorderMode, so long presses do nothing as soon as the mode flag turns
        // on.
        if (reorderMode) return
        // Item-supplied actions take precedence over the built-in task menu and are reported as
        // "menu" with the row id and chosen action.
        if (item.menu.isNotEmpty()) { popup(anchor, item.menu) { action ->   // server-provided actions
            plugin.emit("menu", JSONObject().put("id", item.id).put("action", action)) }; return }
        // Non-task rows without their own actions get no menu.
        if (item.kind != "task") return
        val items = mutableListOf(Triple("open", labels["open"] ?: "Open", false))
        if (item.canSubmit) items += Triple("submit", labels["submit"] ?: "Submit", false)
        if (item.canPhoto) items += Triple("photo", labels["photo"] ?: "Photo", false)
        popup(anchor, items) { action ->
            if (action == "open") plugin.emit("rowTap", JSONObject().put("id", item.id))
            else plugin.emit("swipe", JSONObject().put("id", item.id).put("action", action))
        }
    }

    /**
     * Shows up to three thumbnails; any beyond the third are ignored, and an empty thumbs list
     * leaves all three tiles invisible.
     */
    private fun bindPhotos(h: VH, item: TLItem) {
        h.root.background = null; h.root.foreground = null
        val noMarks = item.marks.isEmpty()   // without marks no selection UI is shown
        for (i in 0 until 3) {
            val tile = h.tiles[i]
            // Unused tiles are made transparent instead of GONE, so the remaining tiles keep their
            // one-third widths.
            if (i < item.thumbs.size) {
                tile.alpha = 1f; tile.visibility = VISIBLE
                // Flag lists shorter than thumbs count as false for the missing positions.
                val video = i < item.videos.size && item.videos[i]
                val chosen = i < item.marks.size && item.marks[i]
                tile.background = GradientDrawable().apply {
                    cornerRadius = dp(8).toFloat(); setColor(if (video) Color.BLACK else Pal.subtle(dark))
                    if (chosen) setStroke(dp(3), Pal.ACCENT) }
                // Video tiles get a black background and the play icon with no thumbnail; their
                // image view is cleared so a recycled tile does not show an earlier picture.
                h.tilePlay[i].visibility = if (video) VISIBLE else GONE
                // only images get a thumbnail; videos show the play icon
                if (video) { h.tileImg[i].tag = null; h.tileImg[i].setImageDrawable(null) }
                else Thumbs.load(item.thumbs[i], h.tileImg[i])
                h.tileCheck[i].apply {
                    visibility = if (noMarks) GONE else VISIBLE
                    setImageResource(if (chosen) R.drawable.p_check_circle_fill
                        else R.drawable.p_circle_regular)
                    imageTintList = tint(if (chosen) Pal.ACCENT else Color.WHITE)
                }
                // The tile index is appended to the row id. Example: the third tile of item "x"
                // emits "x#2".
                tile.setOnClickListener { plugin.emit("rowTap", JSONObject().put("id", item.id + "#" + i)) }
            } else { tile.alpha = 0f; tile.setOnClickListener(null) }
        }
    }
}
