/*
 * Builds one settings row per XML element and keeps that row in step with the default
 * SharedPreferences. Each constructor reads its attributes from the parser while the parser sits
 * on that element's start tag. createRow builds the views once, and bind refreshes them from the
 * fields and the stored value. Every setter calls bind, but bind does nothing until createRow has
 * run. Subclasses change behaviour by overriding click, currentSummary, widget and bind. Their
 * writes to the store come back as change callbacks, which make the fragment call bind again.
 */
package com.daltano.materialpreference

import android.content.Context
import android.content.SharedPreferences
import android.content.res.XmlResourceParser
import android.graphics.Typeface
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.afollestad.materialdialogs.list.listItemsSingleChoice

/**
 * Every attribute lookup uses this namespace, except EditTextPreference's min.
 */
private const val NS = "http://schemas.android.com/apk/res/android"

/**
 * A row of a preference screen, read from the attributes of its XML element and bound to the
 * default SharedPreferences under its key.
 */
open class Preference(val fragment: PreferenceFragment, parser: XmlResourceParser) {

    protected val context: Context = fragment.requireContext()
    private val key: String? = parser.getAttributeValue(NS, "key")
    /**
     * Resolved through text(), so both a resource reference and a literal string work here.
     */
    private val title: CharSequence? = text(parser, "title")
    private var summary: CharSequence? = text(parser, "summary")
    protected val defaultValue: String? = parser.getAttributeValue(NS, "defaultValue")
    private var visible = true
    private var enabled = true
    private var row: View? = null
    private var titleView: TextView? = null
    private var summaryView: TextView? = null

    /** Replaces the preference's own click action. */
    var onClick: ((Preference) -> Unit)? = null

    protected val preferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(context)

    protected fun text(parser: XmlResourceParser, name: String): CharSequence? {
        val res = parser.getAttributeResourceValue(NS, name, 0)
        return if (res != 0) context.getText(res) else parser.getAttributeValue(NS, name)
    }

    /**
     * The attribute must name an array resource, because there is no literal fallback here.
     */
    protected fun textArray(parser: XmlResourceParser, name: String): Array<CharSequence> =
        context.resources.getTextArray(parser.getAttributeResourceValue(NS, name, 0))

    fun getKey() = key

    fun getTitle() = title

    /**
     * A summary set here takes priority over the value-derived summaries of subclasses, because
     * they try super.currentSummary() first.
     */
    fun setSummary(summary: CharSequence?) {
        this.summary = summary
        bind()
    }

    fun setVisible(visible: Boolean) {
        this.visible = visible
        bind()
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        bind()
    }

    /** Performs a click: the click listener if one is set, else the preference's own action. */
    fun performClick() {
        // A disabled row ignores clicks. invoke returns Unit, which is non-null, so click() runs
        // only when no onClick is set.
        if (enabled) onClick?.invoke(this) ?: click()
    }

    protected open fun click() = Unit

    protected open fun currentSummary(): CharSequence? = summary

    protected open fun widget(): View? = null

    /**
     * Each call replaces row, titleView and summaryView, so bind updates only the most recently
     * built row.
     */
    open fun createRow(): View {
        val pad = dp(16)
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            titleView = TextView(context).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f) }
            summaryView = TextView(context)
            addView(titleView)
            addView(summaryView)
        }
        return LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            // Vertical padding is three quarters of the side padding. For example, 16dp at density
            // 2 gives 32px on the sides and 24px above and below.
            setPadding(pad, pad * 3 / 4, pad, pad * 3 / 4)
            // Width 0 with weight 1 gives the text column all the space that the widget leaves.
            addView(column, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            widget()?.let { addView(it) }
            // Routing the tap through performClick applies the enabled check and the onClick
            // override.
            setOnClickListener { this@Preference.performClick() }
            row = this
            bind()
        }
    }

    /**
     * The result is truncated. For example, 16 at density 2.625 gives 42px.
     */
    protected fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

    open fun bind() {
        val row = row ?: return
        titleView?.text = title
        summaryView?.apply {
            text = currentSummary()
            // A null or empty summary hides the line, so the title centres alone.
            visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        row.visibility = if (visible) View.VISIBLE else View.GONE
        // Applied recursively, so the title, summary and widget all look and act disabled.
        setEnabled(row, enabled)
    }

    private fun setEnabled(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        if (view is ViewGroup) for (i in 0 until view.childCount) setEnabled(view.getChildAt(i), enabled)
    }
}

open class PreferenceGroup(fragment: PreferenceFragment, parser: XmlResourceParser) : Preference(fragment, parser) {

    val children = ArrayList<Preference>()

    /**
     * Searches depth first in document order. Each child's key is checked before descending into
     * it, so with duplicate keys the first match wins.
     */
    fun findPreference(key: String): Preference? {
        for (child in children) {
            if (child.getKey() == key) return child
            (child as? PreferenceGroup)?.findPreference(key)?.let { return it }
        }
        return null
    }
}

/** A screen: the root of a fragment, or a row that opens as a sub-screen. */
class PreferenceScreen(fragment: PreferenceFragment, parser: XmlResourceParser) : PreferenceGroup(fragment, parser) {

    /**
     * Opening needs a hosting PreferenceActivity; under any other activity the tap does nothing.
     */
    override fun click() {
        (fragment.activity as? PreferenceActivity)?.onPreferenceStartScreen(fragment, this)
    }
}

class PreferenceCategory(fragment: PreferenceFragment, parser: XmlResourceParser) : PreferenceGroup(fragment, parser) {

    /**
     * Stacks a bold header over the children's rows. It never sets row, so bind, setVisible and
     * setEnabled return early for the category itself.
     */
    override fun createRow(): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(TextView(context).apply {
            text = getTitle()
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(16), dp(16), dp(16), dp(4))
        })
        children.forEach { addView(it.createRow()) }
    }
}

class SwitchPreference(fragment: PreferenceFragment, parser: XmlResourceParser) : Preference(fragment, parser) {

    private var switch: SwitchCompat? = null

    /**
     * Read fresh on each access. The default is true only when defaultValue is "true" in any
     * letter case; any other text counts as false.
     */
    private val checked get() = preferences.getBoolean(getKey(), defaultValue?.toBoolean() ?: false)

    override fun widget() = SwitchCompat(context).apply {
        // The switch ignores touch and focus, so taps reach the row and pass through performClick.
        isClickable = false
        isFocusable = false
        switch = this
    }

    override fun bind() {
        super.bind()
        switch?.isChecked = checked
    }

    /**
     * Only writes the inverted value; the switch moves when the change listener calls bind.
     */
    override fun click() = preferences.edit().putBoolean(getKey(), !checked).apply()
}

/**
 * A text value edited in a dialog; with a number inputType the value is stored as an Int within
 * min..android:max (min has no namespace: aapt drops android:min below API 26).
 */
class EditTextPreference(fragment: PreferenceFragment, parser: XmlResourceParser) : Preference(fragment, parser) {

    private val inputType = parser.getAttributeIntValue(NS, "inputType", InputType.TYPE_CLASS_TEXT)
    /**
     * Only the class bits are compared. For example, number with the signed flag (0x1002) masks to
     * 2, which is TYPE_CLASS_NUMBER.
     */
    private val isNumber = inputType and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_NUMBER
    private val min = parser.getAttributeIntValue(null, "min", 0)
    private val max = parser.getAttributeIntValue(NS, "max", Int.MAX_VALUE)

    /**
     * For a number, defaultValue must parse as an Int; with no default the value falls back to
     * min.
     */
    private val value: String?
        get() = if (isNumber) preferences.getInt(getKey(), defaultValue?.toInt() ?: min).toString()
        else preferences.getString(getKey(), defaultValue)

    override fun currentSummary() = super.currentSummary() ?: value

    override fun click() {
        MaterialDialog(context).show {
            title(text = getTitle().toString())
            // Text that does not parse as an Int, including values beyond Int range, is dropped.
            // Otherwise the value is clamped: with min 1 and max 10, "25" is stored as 10.
            input(prefill = value, inputType = inputType, allowEmpty = !isNumber) { _, text ->
                if (isNumber) text.toString().toIntOrNull()?.let {
                    preferences.edit().putInt(getKey(), it.coerceIn(min, max)).apply()
                } else preferences.edit().putString(getKey(), text.toString()).apply()
            }
            negativeButton(android.R.string.cancel)
            positiveButton(android.R.string.ok)
        }
    }
}

class ListPreference(fragment: PreferenceFragment, parser: XmlResourceParser) : Preference(fragment, parser) {

    private val entries = textArray(parser, "entries")
    private val entryValues = textArray(parser, "entryValues")

    /**
     * Returns -1 when the stored string matches no entry value; getOrNull then gives a null
     * summary, so the summary line is hidden.
     */
    private val index get() = entryValues.indexOfFirst { it.toString() == preferences.getString(getKey(), defaultValue) }

    override fun currentSummary() = super.currentSummary() ?: entries.getOrNull(index)

    override fun click() {
        MaterialDialog(context).show {
            title(text = getTitle().toString())
            // The value is saved as soon as an item is tapped, because there is no confirm button.
            listItemsSingleChoice(items = entries.toList(), initialSelection = index, waitForPositiveButton = false) { _, i, _ ->
                preferences.edit().putString(getKey(), entryValues[i].toString()).apply()
            }
        }
    }
}

class MultiSelectListPreference(fragment: PreferenceFragment, parser: XmlResourceParser) : Preference(fragment, parser) {

    private val entries = textArray(parser, "entries")
    private val entryValues = textArray(parser, "entryValues").map { it.toString() }
    /**
     * Here defaultValue must reference an array resource of the default entry values.
     */
    private val defaultValues = textArray(parser, "defaultValue").map { it.toString() }.toSet()

    /**
     * Stored values not in entryValues are dropped, and the rest are sorted into dialog order. For
     * example, {"b","z"} with entries [a,b,c] gives [1].
     */
    private val indices
        get() = (preferences.getStringSet(getKey(), defaultValues) ?: defaultValues).map { entryValues.indexOf(it) }
            .filter { it >= 0 }.sorted().toIntArray()

    /**
     * Labels are joined with ", "; an empty selection gives "", which bind hides.
     */
    override fun currentSummary() = super.currentSummary() ?: indices.joinToString { entries[it] }

    override fun click() {
        MaterialDialog(context).show {
            title(text = getTitle().toString())
            listItemsMultiChoice(items = entries.toList(), initialSelection = indices, allowEmptySelection = true) { _, selected, _ ->
                preferences.edit().putStringSet(getKey(), selected.map { entryValues[it] }.toHashSet()).apply()
            }
            negativeButton(android.R.string.cancel)
            positiveButton(android.R.string.ok)
        }
    }
}
