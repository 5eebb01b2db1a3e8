/*
 * Runs the app's main screen: a side drawer whose entries 0 to 3 swap a fragment into
 * R.id.container, and an action-bar category spinner that drives the entry 1 (Catalog) screen.
 * onCreate reads the saved or persisted positions, builds the spinner and drawer, then calls
 * showFragment, which also sets the action bar through updateActionBarTitle. Four fields tie these
 * together: navigationPosition, tabPosition, spinnerPosition and restoredSpinnerPosition. Spinner
 * selections can fire from inside those calls, so the order in which the fields are set matters.
 * Activity results chain login into camera upload or master registration, and the options menu
 * handles profile, store page and login toggling.
 */
package com.lannedor.vktattoo.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.ads.BannerController;
import com.lannedor.vktattoo.data.CategoryConfig;
import com.lannedor.vktattoo.data.NavigationItem;
import com.lannedor.vktattoo.data.RootCategory;
import com.lannedor.vktattoo.data.User;
import com.lannedor.vktattoo.events.LoginEvent;
import com.lannedor.vktattoo.services.CommentCountDownloadService;
import com.lannedor.vktattoo.services.LikeCountDownloadService;
import com.lannedor.vktattoo.ui.adapter.NavigationAdapter;
import com.lannedor.vktattoo.util.SettingsManager;
import com.parse.ParseAnalytics;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Implements the action bar's list-navigation callback. setupNavigationSpinner registers it, so
 * every category pick arrives in onNavigationItemSelected.
 */
public class HomeActivity extends BaseActivity implements ActionBar.OnNavigationListener {

    public static final String TAG = HomeActivity.class.getName();
    /**
     * Tab index passed to ContainerFragment.newInstance. It is read back from saved state and
     * reset to 0 whenever a different category is chosen.
     */
    private int tabPosition = 0;
    /**
     * Category index kept while the spinner is hidden on the other entries. It is reselected when
     * Catalog is shown again and saved in place of the live index.
     */
    private int spinnerPosition = 0;
    /**
     * Holds -1 when no restored category is pending; otherwise it holds the category index read
     * from saved state.
     */
    private int restoredSpinnerPosition = -1;
    /**
     * Drawer entry currently shown. onDestroy persists it, and the next cold start reads it back.
     */
    private int navigationPosition = 0;
    String[] navigationTitles;
    TypedArray navigationIcons;
    private DrawerLayout drawerLayout;
    private ListView sliderList;
    private List<NavigationItem> navigationItems;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Loaded once in onCreate. Each spinner adapter built by setupNavigationSpinner wraps this
     * same list.
     */
    private List<RootCategory> categories;
    private NavigationAdapter navigationAdapter;

    /**
     * Cases 0, 2 and 3 share one step. If the spinner is showing, its index goes into
     * spinnerPosition before the bar drops to standard mode, and then a fixed title is shown.
     * Example: on Catalog with category 3 picked, choosing entry 2 stores 3, so returning to
     * Catalog reselects 3. Case 1 does the reverse, and any other position changes nothing.
     */
    private void updateActionBarTitle(int pos) {
        switch (pos) {
        case 0: {
            final ActionBar actionBar = getActionBar();
            // The index is read while still in list mode, since it is the spinner's current pick
            // that must be kept.
            if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
                spinnerPosition = getActionBar().getSelectedNavigationIndex();
                getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            }
            actionBar.setTitle(R.string.navigation_stream);
            actionBar.setDisplayShowTitleEnabled(true);
            break;
        }
        case 1: {
            final ActionBar actionBar = getActionBar();
            actionBar.setDisplayShowTitleEnabled(false);
            // The spinner is rebuilt only when it is not already showing, so repeat calls such as
            // onResume keep the user's current selection.
            if (actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_LIST) {
                setupNavigationSpinner();
                // Reselecting the remembered category can fire onNavigationItemSelected, which
                // then replaces the Catalog fragment.
                actionBar.setSelectedNavigationItem(spinnerPosition);
            }
            break;
        }
        case 2: {
            final ActionBar actionBar = getActionBar();
            if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
                spinnerPosition = getActionBar().getSelectedNavigationIndex();
                getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            }
            actionBar.setTitle(R.string.navigation_master);
            actionBar.setDisplayShowTitleEnabled(true);
            break;
        }
        case 3: {
            final ActionBar actionBar = getActionBar();
            if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
                spinnerPosition = getActionBar().getSelectedNavigationIndex();
                getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            }
            actionBar.setTitle(R.string.navigation_favorites);
            actionBar.setDisplayShowTitleEnabled(true);
            break;
        }
        default: {
            break;
        }
        }
    }

    /**
     * Always enters list mode with a fresh adapter, even on a cold start. showFragment later
     * leaves list mode again when the entry is not Catalog.
     */
    private void restoreNavigation(Bundle state) {
        setupNavigationSpinner();
        if (state != null) {
            // The index is kept before the selection is made, because setting the item can fire
            // onNavigationItemSelected, which reads it.
            restoredSpinnerPosition = state.getInt("spinner_position");
            getActionBar().setSelectedNavigationItem(restoredSpinnerPosition);
        }
    }

    /**
     * Called from drawer clicks and from onCreate. A position outside 0 to 3 swaps no fragment but
     * still updates the drawer, the title and navigationPosition.
     */
    final void showFragment(int position) {

        switch (position) {
        case 0:
            // The stream fragment is looked up by its class-name tag and reused instead of being
            // recreated each time it is chosen; a new one replaces the container's screen, as the
            // other positions always do.
            Fragment filterStreamFragment = getSupportFragmentManager().findFragmentByTag(FilterStreamFragment.class.getName());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (filterStreamFragment == null) {
                transaction.replace(R.id.container, new FilterStreamFragment(), FilterStreamFragment.class.getName());
                transaction.commit();
            } else if (filterStreamFragment.isDetached()) {
                transaction.attach(filterStreamFragment);
                transaction.commit();
            }
            break;
        case 1:
            transaction = getSupportFragmentManager().beginTransaction();
            // The current tabPosition is passed in, so a tab restored after recreation is shown
            // again.
            transaction.replace(R.id.container, ContainerFragment.newInstance(tabPosition));
            transaction.commit();
            break;
        case 2:
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, new MasterListFragment());
            transaction.commit();
            break;
        case 3:
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, new FavoritesFragment());
            transaction.commit();
            break;
        }
        // Leaving Catalog ends the restored category: back on Catalog, it starts at its first tab.
        if (position != 1) {
            restoredSpinnerPosition = -1;
        }
        // This is set before updateActionBarTitle below, because the spinner selection that call
        // can trigger checks navigationPosition to decide whether to swap the fragment.
        navigationPosition = position;
        sliderList.setItemChecked(position, true);
        drawerLayout.closeDrawer(sliderList);
        updateActionBarTitle(position);
    }

    /**
     * Opens the master wizard in edit mode for the stored user, but only when the user is not yet
     * a master and a user is saved. Every other case shows the info message instead.
     */
    private void openMasterRegistration() {
        if (!SettingsManager.isUserMaster(this)) {
            final User user = SettingsManager.loadUser(this);
            if (user != null) {
                startActivity(MasterWizardActivity.createEditIntent(this, user));
                return;
            }
        }
        Crouton.makeText(this, R.string.message_aready_master, Style.INFO).show();
    }

    private void setupNavigationSpinner() {
        final ActionBar actionBar = getActionBar();
        // The action bar's themed context is used so the spinner and its dropdown follow the bar's
        // theme rather than the activity's.
        final Context context = actionBar.getThemedContext();
        final ArrayAdapter<RootCategory> adapter = new ArrayAdapter<RootCategory>(context, android.R.layout.simple_spinner_item, categories);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setListNavigationCallbacks(adapter, this);
    }

    /**
     * Uses request code 1 when a user id is stored and the camera can open directly. Otherwise it
     * uses code 2, which sends the user to login first; onActivityResult then continues to the
     * camera.
     */
    public void uploadPhoto() {
        if (SettingsManager.getUserId(this) != null) {
            startActivityForResult(new Intent(this, CameraActivity.class), 1);
        } else {
            startActivityForResult(LoginActivity.createIntent(this, R.string.upload_photo_title), 2);
        }
    }

    protected void openMarketPage() {
        // Builds a market: URI from the app's own package name, so the store page for this app
        // opens.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        startActivity(intent);
    }

    /**
     * Acts only on RESULT_OK. Canceled results and unknown request codes are passed to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case 4: // login from the menu
                Crouton.makeText(this, R.string.message_login, Style.INFO).show();
                break;
            case 5: // login before becoming a master
                openMasterRegistration();
                break;
            case 2: { // login before uploading a photo
                // The upload resumes only if a user id is stored once login returns; otherwise
                // nothing further happens.
                if (SettingsManager.getUserId(this) != null) {
                    startActivityForResult(new Intent(this, CameraActivity.class), 1);
                }
                break;
            }
            case 1: { // camera
                Crouton.makeText(this, R.string.uploading, Style.INFO).show();
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The drawer toggle gets the new configuration too, so its indicator follows the change.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before restoreNavigation below, because the spinner adapter wraps this list.
        categories = CategoryConfig.getInstance().getCategories(this);
        setContentView(R.layout.activity_main);
        BannerController.setup(this);

        // restore the tab and navigation positions
        if (savedInstanceState != null) {
            if (savedInstanceState.getInt("tab_position") != -1) {
                tabPosition = savedInstanceState.getInt("tab_position");
            }
            if (savedInstanceState.getInt("navigation_position") != -1) {
                navigationPosition = savedInstanceState.getInt("navigation_position");
            }
        } else {
            // On a cold start, the drawer entry left last time (stored in onDestroy) is opened.
            navigationPosition = SettingsManager.getNavigationPosition(this);
        }
        // This runs after the positions are read back, so a spinner callback made meanwhile sees
        // the restored tab and drawer position.
        restoreNavigation(savedInstanceState);

        navigationTitles = getResources().getStringArray(R.array.navigation_titles);
        navigationIcons = getResources().obtainTypedArray(R.array.navigation_icons);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        sliderList = (ListView) findViewById(R.id.slider_list);

        // build the navigation drawer items
        navigationItems = new ArrayList<NavigationItem>();
        for (int i = 0; i < navigationTitles.length; i++) {
            // Titles and icons are parallel arrays read by the same index, and the titles array
            // sets how many items exist. A missing icon entry yields -1.
            NavigationItem item = new NavigationItem(navigationTitles[i], navigationIcons.getResourceId(i, -1));
            navigationItems.add(item);
        }

        // recycle the array
        navigationIcons.recycle();

        navigationAdapter = new NavigationAdapter(getApplicationContext(), navigationItems);
        sliderList.setAdapter(navigationAdapter);

        sliderList.setOnItemClickListener(new SlideItemListener());

        // enabling action bar app icon and behaving it as toggle button
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // Passes the drawer icon plus two string resources, which the toggle uses as its open and
        // close descriptions.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_navigation_drawer, R.string.app_name,
                R.string.app_name) {
            @Override
            public void onDrawerOpened(View view) {
                invalidateOptionsMenu(); // creates call to
                                         // onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                invalidateOptionsMenu(); // creates call to
                                         // onPrepareOptionsMenu()
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);

        // drawerLayout, sliderList and drawerToggle are all assigned by now, and showFragment
        // needs the first two.
        sliderList.setItemChecked(navigationPosition, true);
        showFragment(navigationPosition);

        // Runs only on a fresh launch. While the stored start count is not positive it is
        // incremented and no dialog appears; on a later launch with a positive count the dialog is
        // shown once. The flag is set before showing, so it never reappears.
        if (savedInstanceState == null) {
            int startCount = SettingsManager.getStartCount(this);
            if (startCount > 0) {
                if (!SettingsManager.isRateDialogShown(this)) {
                    SettingsManager.setRateDialogShown(this);
                    RateDialog rateDialog = new RateDialog();
                    rateDialog.show(getFragmentManager(), "dialog_rate");
                }
            } else {
                SettingsManager.incrementStartCount(this);
            }
        }

        // Initialize parse analytics
        ParseAnalytics.trackAppOpenedInBackground(getIntent());
        
        // Both download services are started on every creation of the activity, including
        // recreation after a configuration change.
        startService(LikeCountDownloadService.createIntent(this));
        startService(CommentCountDownloadService.createIntent(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The login title and profile visibility are set later, in onPrepareOptionsMenu.
        getMenuInflater().inflate(R.menu.activity_home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SettingsManager.setNavigationPosition(this, navigationPosition);
    }

    @Override
    public boolean onNavigationItemSelected(int i, long l) {
        Timber.d("@@ onNavigationItemSelected");
        Fragment fragment;
        // After a state restore the spinner may report the restored category several times, and
        // each keeps the restored tabPosition. Any other selection is a fresh category choice and
        // starts at tab 0; so does Catalog chosen again once it was left (see showFragment).
        if (i != restoredSpinnerPosition) {
            tabPosition = 0;
            restoredSpinnerPosition = -1;
        }
        // The spinner's choice is shown on Catalog alone. Restoring the spinner for another
        // screen may report a selection too, which that screen keeps out.
        if (navigationPosition != 1) {
            return false;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Category index 2 opens the favorites screen; every other category opens the tabbed
        // container at tabPosition. Returning true marks the selection as handled.
        if (i == 2) {
            fragment = new FavoritesFragment();
        } else {
            fragment = ContainerFragment.newInstance(tabPosition);
        }
        transaction.replace(R.id.container, fragment);
        transaction.commit();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The drawer toggle gets the first chance, so the home icon opens or closes the drawer;
        // other items reach the switch.
        if (!drawerToggle.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
            case R.id.menu_profile: {
                final User user = SettingsManager.loadUser(this);
                if (user != null) {
                    startActivity(MasterProfileActivity.createIntent(this, user));
                }
                break;
            }
            case R.id.menu_about: {
                openMarketPage();
                break;
            }
            case R.id.menu_login: {
                // One menu item toggles login. With no stored user id it starts login under
                // request code 4. Otherwise it clears the user, shows a message and posts a
                // LoginEvent for subscribers on the default bus.
                if (SettingsManager.getUserId(this) == null) {
                    startActivityForResult(LoginActivity.createIntent(this, R.string.login_message), 4);
                } else {
                    SettingsManager.clearUser(this);
                    Crouton.makeText(this, R.string.message_logout, Style.INFO).show();
                    EventBus.getDefault().post(new LoginEvent());
                }
                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }
        return handled;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after the activity's state is restored makes the indicator match whether the
        // drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs each time the menu is prepared, including after the drawer callbacks
        // invalidate it, so the title tracks the current login state.
        final MenuItem menuItem = menu.findItem(R.id.menu_login);
        if (menuItem != null) {
            if (SettingsManager.getUserId(this) == null) {
                menuItem.setTitle(R.string.login);
            } else {
                menuItem.setTitle(R.string.logout);
            }
        }
        // The profile item is only ever made visible here, never hidden.
        if (SettingsManager.isUserMaster(this)) {
            menu.findItem(R.id.menu_profile).setVisible(true);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the title or spinner for the current entry when the activity comes back to the
        // front.
        updateActionBarTitle(navigationPosition);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // While the spinner is hidden its index is -1, so the category remembered when it was
        // hidden is saved instead. restoreNavigation always re-enters list mode and selects it.
        final ActionBar actionBar = getActionBar();
        outState.putInt("spinner_position", actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST
                ? actionBar.getSelectedNavigationIndex() : spinnerPosition);
        outState.putInt("navigation_position", navigationPosition);
        // The tab position is saved only when the container holds a ContainerFragment, since only
        // that screen has tabs.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            if (fragment instanceof ContainerFragment) {
                ContainerFragment containerFragment = (ContainerFragment) fragment;
                outState.putInt("tab_position", containerFragment.getCurrentPosition());
            }
        }
    }

    /**
     * Drawer rows map one-to-one onto showFragment positions, so the row order must match its
     * switch cases.
     */
    class SlideItemListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            showFragment(i);
        }
    }
}
