/*
 * Backs a ViewPager with fragments and tab titles added in order. Each fragment's argument bundle
 * gets its index and title written into it. Only the visible page is resumed.
 */
package com.daltano.watercat.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class TabPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragments = ArrayList<Fragment>()
    private val mFragmentTitles = ArrayList<String?>()

    fun addFragment(fragment: Fragment, title: String?) {
        // Throws if the fragment has no arguments bundle, so the caller must set one before adding
        // it.
        fragment.arguments!!.run {
            putInt("position", fragments.size)
            putString("title", title)
        }
        fragments.add(fragment)
        mFragmentTitles.add(title)
    }

    override fun getItem(position: Int) = fragments[position]

    override fun getCount() = fragments.size

    override fun getPageTitle(position: Int): CharSequence? = mFragmentTitles[position]
}
