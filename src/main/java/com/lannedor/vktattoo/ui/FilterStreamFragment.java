/*
 * Pages through StreamFragments, one per entry of the filter_stream string array, under an
 * uppercase title indicator. Page n gets FilterStreamType.fromCode(n), so the array order must
 * follow those codes. The current page is saved in the instance state and restored when the pager
 * is rebuilt. The activity's banner is hidden while this fragment is shown.
 */
package com.lannedor.vktattoo.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.util.FilterStreamType;
import com.viewpagerindicator.TitlePageIndicator;

public class FilterStreamFragment extends Fragment {

    private CustomViewPager pager;
    private int selectedItem = 0;

    class FilterStreamAdapter extends FragmentStatePagerAdapter {
        private final String[] titles;

        public FilterStreamAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            // Titles are loaded once, and their count sets the number of pages.
            titles = getResources().getStringArray(R.array.filter_stream);
        }

        @Override
        public Fragment getItem(int position) {
            return StreamFragment.newInstance(FilterStreamType.fromCode(position));
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Uppercased in the default locale.
            return titles[position].toUpperCase();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_filter_stream, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pager = (CustomViewPager)getView().findViewById(R.id.filter_pager);
        if(savedInstanceState != null){
            selectedItem = savedInstanceState.getInt("key_selected_item_tag", 0);
        }
        // The pages live in the child fragment manager, so they go with this fragment.
        FilterStreamAdapter adapter = new FilterStreamAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        // Set after the adapter, since the pager has no pages to select before it has one.
        pager.setCurrentItem(selectedItem);
        TitlePageIndicator indicator = (TitlePageIndicator)getView().findViewById(R.id.pagerTabStrip);
        indicator.setTypeface(Typeface.SANS_SERIF);
        indicator.setViewPager(pager);
        // Hidden here, while the gallery and favorites screens make it visible.
        LinearLayout banner = (LinearLayout)getActivity().findViewById(R.id.banner);
        if(banner != null){
            banner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onActivityCreated under the same key, defaulting to the first page.
        outState.putInt("key_selected_item_tag", pager.getCurrentItem());
    }
}
