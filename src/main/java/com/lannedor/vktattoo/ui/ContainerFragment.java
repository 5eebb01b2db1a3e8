/*
 * Shows the subcategories of one top-level category as swipeable tabs, each page a GalleryFragment
 * of that subcategory's galleries. The category is the action bar's selected navigation index at
 * the moment the tabs are built in onActivityCreated. The first shown tab comes from the
 * "tab_position" argument. The fragment is retained across configuration changes but its views are
 * rebuilt, so setupTabs runs again each time the host activity is created.
 */
package com.lannedor.vktattoo.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.astuetz.PagerSlidingTabStrip;
import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.data.Category;
import com.lannedor.vktattoo.data.CategoryConfig;
import com.lannedor.vktattoo.data.Gallery;
import com.lannedor.vktattoo.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class ContainerFragment extends Fragment {

    private ViewPager pager;
    private CategoryPagerAdapter adapter;
    private PagerSlidingTabStrip tabStrip;

    public static ContainerFragment newInstance(int position){
        ContainerFragment fragment = new ContainerFragment();
        Bundle args = new Bundle();
        args.putInt("tab_position", position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Pages are read from CategoryConfig on each call rather than cached, so count, titles and
     * items come from the config as it is at that call, for the fixed categoryIndex.
     */
    public class CategoryPagerAdapter extends FragmentStatePagerAdapter {

        private int categoryIndex;

        public CategoryPagerAdapter(FragmentManager fragmentManager, int position) {
            super(fragmentManager);
            this.categoryIndex = position;
        }

        private List<Category> getCategories(){
            return CategoryConfig.getInstance().getCategories(getActivity()).get(categoryIndex).getCategories();
        }

        @Override
        public Fragment getItem(int position) {
            // The galleries list must be an ArrayList at runtime, or this cast throws
            // ClassCastException.
            return GalleryFragment.newInstance((ArrayList<Gallery>)getCategories().get(position).getGalleries());
        }

        @Override
        public int getCount() {
            return getCategories().size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getCategories().get(position).getName();
        }
    }

    private void setupTabs(Bundle savedInstanceState){
        tabStrip = (PagerSlidingTabStrip)getView().findViewById(R.id.home_tabs);
        pager = (ViewPager)getView().findViewById(R.id.home_pager);

        // Requires an action bar; its selected navigation index fixes the category for this
        // adapter's life.
        adapter = new CategoryPagerAdapter(getChildFragmentManager(),getActivity().getActionBar().getSelectedNavigationIndex());

        pager.setAdapter(adapter);
        tabStrip.setViewPager(pager);
        tabStrip.setIndicatorHeight(UIUtils.dpToPx(getActivity(), 3));
        tabStrip.setIndicatorColorResource(android.R.color.white);
        tabStrip.setTextColorResource(android.R.color.white);
        tabStrip.setUnderlineColorResource(android.R.color.white);
        tabStrip.setUnderlineHeight(UIUtils.dpToPx(getActivity(), 1));
        tabStrip.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
    }

    /**
     * Valid only after onActivityCreated has set up the pager.
     */
    public int getCurrentPosition(){
        return pager.getCurrentItem();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_container, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Drops any menu_photo item already in the menu before inflating this fragment's own menu.
        menu.removeItem(R.id.menu_photo);
        inflater.inflate(R.menu.fragment_container, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled  = false;

        switch (item.getItemId()){
            case R.id.menu_photo:
                handled = true;
                ((HomeActivity)getActivity()).uploadPhoto();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupTabs(savedInstanceState);
        LinearLayout banner = (LinearLayout)getActivity().findViewById(R.id.banner);
        if(banner != null){
            banner.setVisibility(View.VISIBLE);
        }
        // Each run, including after recreation, moves the pager back to the argument's tab.
        pager.setCurrentItem(getArguments().getInt("tab_position"));
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getActionBar().setDisplayShowTitleEnabled(false);
    }
}
