// Stand-in for support-v13's FragmentStatePagerAdapter (the artifact is not served anywhere
// reachable): a PagerAdapter over android.app.Fragment pages that keeps the saved state of pages
// taken off screen and gives it back when they are built again.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    private final ArrayList<Fragment.SavedState> savedStates = new ArrayList<Fragment.SavedState>();
    private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private Fragment primaryItem;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    /**
     * A new fragment for the page at position.
     */
    public abstract Fragment getItem(int position);

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (position < fragments.size() && fragments.get(position) != null) {
            return fragments.get(position);
        }
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        Fragment fragment = getItem(position);
        if (position < savedStates.size() && savedStates.get(position) != null) {
            fragment.setInitialSavedState(savedStates.get(position));
        }
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        fragments.set(position, fragment);
        transaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        while (savedStates.size() <= position) {
            savedStates.add(null);
        }
        savedStates.set(position, fragment.isAdded() ? fragmentManager.saveFragmentInstanceState(fragment) : null);
        if (position < fragments.size()) {
            fragments.set(position, null);
        }
        if (fragment == primaryItem) {
            primaryItem = null;
        }
        transaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment == primaryItem) {
            return;
        }
        if (primaryItem != null) {
            primaryItem.setMenuVisibility(false);
            primaryItem.setUserVisibleHint(false);
        }
        if (fragment != null) {
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
        }
        primaryItem = fragment;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    /**
     * This stub always returns a Bundle, empty when nothing is saved. The support library's
     * FragmentStatePagerAdapter returns null when there are no saved states and no added
     * fragments.
     */
    @Override
    public Parcelable saveState() {
        Bundle state = new Bundle();
        if (!savedStates.isEmpty()) {
            state.putParcelableArray("states", savedStates.toArray(new Fragment.SavedState[savedStates.size()]));
        }
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment != null && fragment.isAdded()) {
                fragmentManager.putFragment(state, "f" + i, fragment);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state == null) {
            return;
        }
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(loader);
        savedStates.clear();
        fragments.clear();
        Parcelable[] states = bundle.getParcelableArray("states");
        if (states != null) {
            for (Parcelable saved : states) {
                savedStates.add((Fragment.SavedState) saved);
            }
        }
        for (String key : bundle.keySet()) {
            if (!key.startsWith("f")) {
                continue;
            }
            Fragment fragment = fragmentManager.getFragment(bundle, key);
            if (fragment != null) {
                int index = Integer.parseInt(key.substring(1));
                while (fragments.size() <= index) {
                    fragments.add(null);
                }
                fragment.setMenuVisibility(false);
                fragments.set(index, fragment);
            }
        }
    }
}
