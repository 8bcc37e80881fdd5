/*
 * Pages a `ViewPager` through a fixed list of fragments, returning the fragment at each index and
 * counting pages by the list's size.
 */
package com.selvenex.crosscursor.Adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class ViewPagerAdapter extends FragmentPagerAdapter {
    /**
     * Used by reference, not copied.
     */
    private final List<Fragment> FaList;

    public ViewPagerAdapter(FragmentManager fm, List<Fragment> list) {
        super(fm);
        FaList = list;
    }

    @Override
    public Fragment getItem(int position) {
        return FaList.get(position);
    }

    @Override
    public int getCount() {
        return FaList.size();
    }
}
