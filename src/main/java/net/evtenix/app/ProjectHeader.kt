/*
 * Builds a vertical header out of plain Android views and restyles it from a JSON config each time
 * apply is called. The init block creates the rows once: title row, summary, progress row,
 * progress bar, scrollable tabs and a hairline. apply then sets colors, texts, visibility, the bar
 * percentage (optionally animated) and the tab highlight. Config keys left out keep their earlier
 * effect in several places: colors, back label, selected tab and tabs. Every tap is sent to the
 * plugin with emit, either straight from an icon, a tab or an overflow popup item.
 */
package net.evtenix.app

import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import org.json.JSONObject

/**
 * Native (Android-View) project header: title row with back, invoice, edit
 * and overflow-menu icons, summary line, progress row, progress bar and a
 * scrollable tab bar. All interactions are emitted through the plugin.
 */
class ProjectHeader(private val plugin: NativeProjectHeaderPlugin) : LinearLayout(plugin.context) {

  /**
   * Default palette; apply replaces the whole instance, but each field falls back to the current
   * value, so one config can change only some colors.
   */
  private data class Colors(
    var bg: Int = 0xFF15120F.toInt(),
    var text: Int = 0xFFFAFAF9.toInt(),
    var secondary: Int = 0xFFA8A29E.toInt(),
    var accent: Int = Pal.ACCENT,
    var accentLight: Int = 0xFF2A1B0C.toInt(),
    var track: Int = 0xFF38322D.toInt(),
    var success: Int = 0xFF4ADE80.toInt(),
  )

  private var colors = Colors()
  /**
   * Kept so the next apply can cancel a bar animation that is still running.
   */
  private var animator: ValueAnimator? = null

  private val back = ImageView(context)
  private val invoice = ImageView(context)
  private val edit = ImageView(context)
  private val titleTv = TextView(context)
  private val left = TextView(context)
  private val right = TextView(context)
  private val pctTv = TextView(context)
  private val msg = TextView(context)
  private val count = TextView(context)
  private val progressBar = ProgressTrack(context)
  private val tabsRow = LinearLayout(context).apply { orientation = HORIZONTAL }
  private val tabsScroll = HorizontalScrollView(context).apply { isHorizontalScrollBarEnabled = false }
  private val hairline = View(context)

  /**
   * Cached to compare against the next config, so tab views are rebuilt only when ids or labels
   * differ.
   */
  private var tabIds: List<String> = emptyList()
  private var tabLabels: List<String> = emptyList()
  /**
   * Keeps its value across apply calls when the config has no "selected" key.
   */
  private var selected = ""

  private val menuBtn = ImageView(context) // overflow menu trigger
  private val sumRow = LinearLayout(context)
  private val progressRow = LinearLayout(context)

  // Overflow menu entries of this header instance.
  private var menuEntries: List<Triple<String, String, Boolean>> = emptyList() // id, title, checkable
  /**
   * Ids of checkable extras that start checked when the popup opens.
   */
  private var menuChecked: Set<String> = emptySet()

  fun apply(cfg: JSONObject, animated: Boolean) {
    cfg.optJSONObject("colors")?.let { json ->
      fun col(key: String, def: Int): Int = Pal.parse(json.optString(key)) ?: def
      colors = Colors(
        bg = col("bg", colors.bg),
        text = col("text", colors.text),
        secondary = col("secondary", colors.secondary),
        accent = col("accent", colors.accent),
        accentLight = col("accentLight", colors.accentLight),
        track = col("track", colors.track),
        success = col("success", colors.success),
      )
    }
    val complete = cfg.optBoolean("complete")
    // Clamped so the bar and label stay in range, e.g. 140 gives 100 and -5 gives 0; a missing key
    // gives 0.
    val pct = cfg.optInt("pct", 0).coerceIn(0, 100)

    setBackgroundColor(colors.bg)
    titleTv.text = cfg.optString("title")
    titleTv.setTextColor(colors.text)

    // With `menu`, invoice/edit move from their own icons into the overflow
    // menu, followed by the `menuExtra` items. Checked extras show a check mark.
    val hasMenu = cfg.optBoolean("menu")
    // With a menu, the standalone icons are hidden whatever canInvoice/canEdit say.
    val showInvoice = !hasMenu && cfg.optBoolean("canInvoice")
    val showEdit = !hasMenu && cfg.optBoolean("canEdit")
    invoice.visibility = if (showInvoice) View.VISIBLE else View.GONE
    edit.visibility = if (showEdit) View.VISIBLE else View.GONE

    val entries = mutableListOf<Triple<String, String, Boolean>>()
    val checked = mutableSetOf<String>()
    if (hasMenu) {
      if (cfg.optBoolean("canInvoice")) {
        // The entry needs both the flag and a non-empty title; an empty title drops it from the
        // menu.
        cfg.optString("menuInvoice").takeIf { it.isNotEmpty() }?.also { entries.add(Triple("invoice", it, false)) }
      }
      if (cfg.optBoolean("canEdit")) {
        cfg.optString("menuEdit").takeIf { it.isNotEmpty() }?.also { entries.add(Triple("edit", it, false)) }
      }
      cfg.optJSONArray("menuExtra")?.let { arr ->
        for (i in 0 until arr.length()) {
          val item = arr.getJSONObject(i)
          // Items without an id are skipped, since the id is what gets emitted on click.
          if (item.optString("id").isEmpty()) continue
          entries.add(Triple(item.optString("id"), item.optString("title"), true))
          if (item.optBoolean("checked")) checked.add(item.optString("id"))
        }
      }
    }
    menuEntries = entries
    menuChecked = checked
    // Also hidden when hasMenu is false, because entries then stays empty.
    menuBtn.visibility = if (entries.isEmpty()) View.GONE else View.VISIBLE
    menuBtn.contentDescription = cfg.optString("menuLabel").ifEmpty { "More" }
    // Without the key the back button keeps its previous description.
    if (cfg.has("backLabel")) back.contentDescription = cfg.optString("backLabel")

    // compact: no summary, no progress row and no bar.
    val compact = cfg.optBoolean("compact")
    val visibility = if (compact) View.GONE else View.VISIBLE
    sumRow.visibility = visibility
    progressRow.visibility = visibility
    progressBar.visibility = visibility
    (tabsScroll.layoutParams as? LayoutParams)?.let {
      // The params exist because init added tabsScroll with a top margin; the safe cast just skips
      // this if that ever changes.
      it.topMargin = if (compact) d(4) else d(12)
    }

    // Icon actions are tinted with the accent color, except back (text color).
    menuBtn.imageTintList = tint(colors.accent)
    back.imageTintList = tint(colors.text)
    invoice.imageTintList = tint(colors.accent)
    edit.imageTintList = tint(colors.accent)

    left.text = cfg.optString("summaryLeft")
    right.text = cfg.optString("summaryRight")
    count.text = cfg.optString("count")
    left.setTextColor(colors.secondary)
    right.setTextColor(colors.secondary)
    count.setTextColor(colors.secondary)

    msg.text = cfg.optString("message")
    msg.setTextColor(if (complete) colors.success else colors.accent)

    // Percentage "{pct}%": number in text color, a smaller "%" in secondary.
    val sb = SpannableStringBuilder("$pct%")
    // For pct 42 the text is "42%": chars 0–2 take the text color, and 2–3 (the "%") take
    // secondary color at 12dp.
    sb.setSpan(ForegroundColorSpan(colors.text), 0, pct.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    sb.setSpan(ForegroundColorSpan(colors.secondary), pct.toString().length, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    sb.setSpan(AbsoluteSizeSpan(12, true), pct.toString().length, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    pctTv.text = sb

    progressBar.trackColor = colors.track
    progressBar.accent = colors.accent
    progressBar.success = colors.success
    progressBar.bg = colors.bg
    progressBar.secondary = colors.secondary
    progressBar.complete = complete

    // Cancelled first so an old animation cannot keep overwriting pct after this call.
    animator?.cancel()
    // Starts from the bar's current value, e.g. 30 to 80 over 700 ms; an equal value or
    // animated=false sets it at once.
    if (animated && progressBar.pct != pct.toFloat()) {
      // Animate the bar to the new percentage.
      animator = ValueAnimator.ofFloat(progressBar.pct, pct.toFloat()).apply {
        duration = 700
        addUpdateListener {
          progressBar.pct = it.animatedValue as Float
          progressBar.invalidate()
        }
        start()
      }
    } else {
      progressBar.pct = pct.toFloat()
      progressBar.invalidate()
    }

    hairline.setBackgroundColor(colors.track)

    // Tabs — rebuilt only when the tab set changes.
    val tabs = cfg.optJSONArray("tabs")
    if (tabs != null) {
      // Labels are compared too, so renaming a tab with the same id still rebuilds the row.
      val ids = (0 until tabs.length()).map { tabs.getJSONObject(it).optString("id") }
      val labels = (0 until tabs.length()).map { tabs.getJSONObject(it).optString("label") }
      if (ids != tabIds || labels != tabLabels) {
        tabIds = ids
        tabLabels = labels
        tabsRow.removeAllViews()
        labels.forEachIndexed { i, label ->
          val tab = TextView(context).apply {
            text = label
            tsz = 14f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            gravity = Gravity.CENTER
            setPadding(d(14), 0, d(14), 0)
            isClickable = true
            setOnClickListener {
              // ids is captured per rebuild, so each tab emits the id it was built with.
              plugin.emit("tab", JSONObject().put("id", ids[i]))
            }
          }
          val lp = LayoutParams(LayoutParams.WRAP_CONTENT, d(34)).apply { rightMargin = d(4) }
          tabsRow.addView(tab, lp)
        }
      }
    }
    if (cfg.has("selected")) selected = cfg.optString("selected")
    // Runs on every apply, even when tabs were not rebuilt, so a new selection or palette restyles
    // the existing tabs; child i matches tabIds[i].
    for (i in 0 until tabsRow.childCount) {
      val tab = tabsRow.getChildAt(i) as TextView
      val active = tabIds.getOrNull(i) == selected
      tab.background = roundRect(if (active) colors.accentLight else Color.TRANSPARENT, d(17))
      tab.setTextColor(if (active) colors.accent else colors.secondary)
      // Posted so the tab has been laid out and left is valid; it scrolls the active tab to 24dp
      // from the edge, clamped at 0.
      if (active) tab.post { tabsScroll.smoothScrollTo((tab.left - d(24)).coerceAtLeast(0), 0) }
    }
  }

  private fun showMenu() {
    // Picks the dark variant when the header background's luminance is below 0.5.
    val theme = plugin.activity.themed(ColorUtils.calculateLuminance(colors.bg) < 0.5)
    val popup = PopupMenu(theme, menuBtn)
    // Item id and order are the list index, which is how the click listener finds the entry again.
    menuEntries.forEachIndexed { i, (_, title, checkable) ->
      popup.menu.add(if (checkable) 1 else Menu.NONE, i, i, title).apply {
        if (checkable) {
          isCheckable = true
          isChecked = menuChecked.contains(menuEntries[i].first)
        }
      }
    }
    // Makes group 1 (the extras) exclusive, so the popup shows at most one of them checked.
    popup.menu.setGroupCheckable(1, true, true)
    popup.setOnMenuItemClickListener { item: MenuItem ->
      val id = menuEntries[item.itemId].first
      when (id) {
        // invoice/edit emit the same events as their header icons.
        "invoice", "edit" -> plugin.emit(id)
        else -> plugin.emit("menuAction", JSONObject().put("id", id))
      }
      true
    }
    popup.show()
  }

  /**
   * Converts dp to pixels via the context helper; used for all sizes here.
   */
  private fun d(v: Int) = context.dp(v)

  init {
    // Shared setup for the icon buttons: each emits its event name with no payload when tapped.
    fun ib(iv: ImageView, drawable: Int, evt: String, desc: String): ImageView =
      iv.apply {
        setImageResource(drawable)
        scaleType = ImageView.ScaleType.CENTER
        isClickable = true
        contentDescription = desc
        setOnClickListener { plugin.emit(evt) }
      }

    orientation = VERTICAL
    ib(menuBtn, R.drawable.p_dots_three_regular, "menu", "More")
    menuBtn.visibility = View.GONE
    // Replaces the listener ib set, so tapping opens the popup instead of emitting "menu".
    menuBtn.setOnClickListener { showMenu() }
    // ── Header row: [back][TITLE][invoice][edit][menu] ───────────────
    ib(back, R.drawable.p_caret_left_regular, "back", "Back")
    ib(invoice, R.drawable.p_file_text_regular, "invoice", "Invoice")
    ib(edit, R.drawable.p_pencil_simple_regular, "edit", "Edit")

    // Project title: 20sp bold, single line.
    titleTv.tsz = 20f
    titleTv.typeface = Typeface.DEFAULT_BOLD
    titleTv.maxLines = 1
    titleTv.ellipsize = TextUtils.TruncateAt.END

    val headerRow = LinearLayout(context).apply {
      orientation = HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      addView(back, LayoutParams(d(44), d(44)))
      // Zero width with weight 1 gives the title all space left by the 44dp icons, so long titles
      // ellipsize.
      addView(titleTv, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
      addView(invoice, LayoutParams(d(44), d(44)))
      addView(edit, LayoutParams(d(44), d(44)))
      addView(menuBtn, LayoutParams(d(44), d(44)))
      setPadding(d(8), d(4), d(8), 0)
    }
    addView(headerRow)

    // ── Summary line ─────────────────────────────────────────────────
    sumRow.apply {
      orientation = HORIZONTAL
      setPadding(d(16), d(4), d(16), 0)
      // Qualified because inside sumRow.apply a plain left/right would resolve to the row's own
      // View position properties.
      this@ProjectHeader.left.tsz = 12f
      this@ProjectHeader.right.tsz = 12f
      this@ProjectHeader.right.gravity = Gravity.END
      addView(this@ProjectHeader.left, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
      addView(this@ProjectHeader.right, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }
    addView(sumRow)

    // ── Progress row: [pct][message][count] ──────────────────────────
    progressRow.apply {
      orientation = HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(d(16), d(6), d(16), 0)
      pctTv.tsz = 24f
      pctTv.typeface = Typeface.DEFAULT_BOLD
      msg.tsz = 12f
      msg.typeface = Typeface.DEFAULT_BOLD
      msg.setPadding(d(12), 0, 0, 0)
      count.tsz = 12f
      count.gravity = Gravity.END
      addView(pctTv)
      addView(msg, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
      addView(count)
    }
    addView(progressRow)

    // ── Bar track ────────────────────────────────────────────────────
    addView(
      progressBar,
      LayoutParams(LayoutParams.MATCH_PARENT, d(14)).apply {
        setMargins(d(16), d(8), d(16), 0)
      },
    )

    // ── Scrollable tab bar ───────────────────────────────────────────
    tabsRow.setPadding(d(16), 0, d(16), 0)
    tabsScroll.addView(tabsRow)
    // The 12dp top margin here is the one apply changes to 4dp in compact mode.
    addView(
      tabsScroll,
      LayoutParams(LayoutParams.MATCH_PARENT, d(38)).apply { topMargin = d(12) },
    )
    // Height is 1 raw pixel, not dp, so the line stays one pixel thick on every density.
    addView(hairline, LayoutParams(LayoutParams.MATCH_PARENT, 1).apply { topMargin = d(8) })
  }
}
