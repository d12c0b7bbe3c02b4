/*
 * Shows one preference screen as a scrolling column of rows. setPreferencesFromResource must run
 * before onCreateView, which reads preferenceScreen. Between onCreate and onDestroy the fragment
 * listens to the default SharedPreferences and rebinds the preference whose key changed.
 */
package com.daltano.materialpreference

import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import org.xmlpull.v1.XmlPullParser

/**
 * A fragment showing one preference screen as a list of rows. Rows follow changes of the default
 * SharedPreferences.
 */
abstract class PreferenceFragment : Fragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    lateinit var preferenceScreen: PreferenceScreen
        private set

    /**
     * Inflates the screen XML; with a [key], the nested screen of that key becomes the root.
     */
    fun setPreferencesFromResource(xmlRes: Int, key: String?) {
        val parser = resources.getXml(xmlRes)
        val stack = ArrayList<Preference>()
        var root: PreferenceScreen? = null
        // The stack mirrors the open elements: an end tag pops, and a start tag builds a
        // preference and attaches it to the group on top.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.END_TAG) stack.removeAt(stack.size - 1)
            if (parser.eventType != XmlPullParser.START_TAG) continue
            // Any unlisted tag becomes a plain Preference row with no action.
            val preference = when (parser.name) {
                "PreferenceScreen" -> PreferenceScreen(this, parser)
                "PreferenceCategory" -> PreferenceCategory(this, parser)
                "SwitchPreference" -> SwitchPreference(this, parser)
                "EditTextPreference" -> EditTextPreference(this, parser)
                "ListPreference" -> ListPreference(this, parser)
                "MultiSelectListPreference" -> MultiSelectListPreference(this, parser)
                else -> Preference(this, parser)
            }
            // The outermost element must be a PreferenceScreen, and any element with children must
            // be a group, or these casts fail.
            if (stack.isEmpty()) root = preference as PreferenceScreen
            else (stack.last() as PreferenceGroup).children.add(preference)
            stack.add(preference)
        }
        parser.close()
        // A key switches the shown screen to the nested PreferenceScreen with that key.
        preferenceScreen = if (key == null) root!! else root!!.findPreference(key) as PreferenceScreen
    }

    fun findPreference(key: String): Preference? = preferenceScreen.findPreference(key)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PreferenceManager.getDefaultSharedPreferences(requireContext()).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        // The screen itself gets no row; only its direct children do, and categories add their own
        // children.
        preferenceScreen.children.forEach { list.addView(it.createRow()) }
        return ScrollView(requireContext()).apply { addView(list) }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // A null key and keys not on this screen are ignored.
        key?.let { findPreference(it)?.bind() }
    }

    override fun onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroy()
    }
}
