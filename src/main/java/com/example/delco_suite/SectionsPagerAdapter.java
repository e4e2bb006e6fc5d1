/*
 * Supplies the pager's five pages. For each requested position it creates a new SectionFragment
 * carrying the one-based page number, and it takes page titles from five string resources. Only
 * the first two page numbers build lists in SectionFragment, so pages 3 to 5 show its empty
 * layout.
 */
package com.example.delco_suite;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * A pager adapter that returns a fragment corresponding to
 * one of the five sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {
	final MainActivity activity;
    public SectionsPagerAdapter(MainActivity a, FragmentManager fm) {
        super(fm);
        activity = a;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        Fragment fragment = new SectionFragment();
        Bundle args = new Bundle();
        // Stores position + 1, so position 0 becomes section 1, the parameter list, and position 1
        // becomes section 2, the state-byte list.
        args.putInt("section_number", position + 1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        // Show 5 total pages.
        return 5;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return activity.getString(R.string.title_section1);
            case 1:
                return activity.getString(R.string.title_section2);
            case 2:
                return activity.getString(R.string.title_section3);
            case 3:
                return activity.getString(R.string.title_section4);
            case 4:
                return activity.getString(R.string.title_section5);
        }


        // Reached only for positions outside 0 to 4, which the page count of 5 never yields.
        return null;
    }
	@Override
	public Parcelable saveState() {
	        return null;
	}
}
