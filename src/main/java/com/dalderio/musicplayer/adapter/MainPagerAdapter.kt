/*
 * Supplies a fixed list of fragments to a pager. The page count is the list size, and each
 * position returns the fragment at that index.
 */
package com.dalderio.musicplayer.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class MainPagerAdapter(fm: FragmentManager, fragmentList:List<Fragment>):
    FragmentPagerAdapter(fm) {
    private val fragments = fragmentList

    override fun getCount(): Int = fragments.size
    override fun getItem(position: Int): Fragment = fragments[position]
}
