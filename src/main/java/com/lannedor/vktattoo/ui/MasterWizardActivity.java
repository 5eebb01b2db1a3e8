/*
 * Runs a multi-step form that creates or edits a master profile. A wizard model supplies an
 * ordered page list, and a ViewPager shows one fragment per page plus a final review page. The
 * pager refuses to leave a page that is not completed and posts VerifyEvent instead. Each Page
 * keeps its answers in its own Bundle; on finish the activity builds a User from pages 0–2, saves
 * it, starts MasterUserService, then either opens the master profile or, for the edit action,
 * posts UpdateMaster. Location arrives as GPSChangeEvent through EventBus, which is registered
 * only between onResume and onPause, and finishing is refused while no location is known.
 */
package com.lannedor.vktattoo.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.data.Location;
import com.lannedor.vktattoo.data.User;
import com.lannedor.vktattoo.events.GPSChangeEvent;
import com.lannedor.vktattoo.events.UpdateEvent;
import com.lannedor.vktattoo.events.UpdateMaster;
import com.lannedor.vktattoo.events.VerifyEvent;
import com.lannedor.vktattoo.services.GPSLocationService;
import com.lannedor.vktattoo.services.MasterUserService;
import com.lannedor.vktattoo.util.SettingsManager;
import com.lannedor.vktattoo.wizard.model.AbstractWizardModel;
import com.lannedor.vktattoo.wizard.model.ModelCallbacks;
import com.lannedor.vktattoo.wizard.model.Page;
import com.lannedor.vktattoo.wizard.ui.MasterInfoFragment;
import com.lannedor.vktattoo.wizard.ui.PageFragmentCallbacks;
import com.lannedor.vktattoo.wizard.ui.ReviewFragment;
import com.lannedor.vktattoo.wizard.ui.StepPagerStrip;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;

public class MasterWizardActivity extends BaseActivity
    implements ModelCallbacks, PageFragmentCallbacks, ReviewFragment.Callbacks {

  ViewPager pager;
  MyPagerAdapter pagerAdapter;
  /**
   * Set by goToPageByKey when a step is opened from the review page; while it is set, Next on a
   * completed page goes straight back to the last pager item (review) instead of the following
   * step.
   */
  boolean jumpingToPage;
  /**
   * Set together with jumpingToPage so that the page selection caused by the jump itself does not
   * clear jumpingToPage.
   */
  boolean skipNextPageChange;
  private AbstractWizardModel model;
  private Button nextButton;
  private Button prevButton;
  /**
   * Current page sequence from the model, reloaded in onPageTreeChanged; pager position
   * pages.size() is the review page, so the pager holds pages.size() + 1 items.
   */
  List<Page> pages;
  StepPagerStrip stepStrip;
  /**
   * Latest location from GPSChangeEvent; null before the first event or after GPS reports
   * disabled, and Finish is blocked while it is null.
   */
  Location location;

  /**
   * The "edit_action" action makes onCreate prefill the pages from the "user" extra and makes
   * Finish post UpdateMaster instead of opening a new profile screen.
   */
  public static Intent createEditIntent(Context ctx, User user) {
    return new Intent(ctx, MasterWizardActivity.class).putExtra("user", user)
        .setAction("edit_action");
  }

  /**
   * Needs at least three pages, with indexes 0, 1 and 2 holding identity, place and details; the
   * keys written here must match the ones read back when Finish builds the User.
   */
  private void fillPagesFromUser(User user) {
    pages.get(0).getData().putString("name", user.getName());
    pages.get(0).getData().putString("email", user.getEmail());
    pages.get(1).getData().putLong("country", user.getCountryId());
    pages.get(1).getData().putString("state", user.getState());
    pages.get(1).getData().putLong("city", user.getCityId());
    pages.get(1).getData().putString("country_data_name_key", user.getCountry());
    pages.get(1).getData().putString("city_data_name_key", user.getCity());
    pages.get(2).getData().putString("details", user.getDetails());
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_master_wizard);

    model = new WizardModel(this);

    getActionBar().setDisplayHomeAsUpEnabled(true);

    // The model is restored before the listener and adapter are set up, so the first
    // onPageTreeChanged already sees the restored answers.
    if (savedInstanceState != null) {
      model.load(savedInstanceState.getBundle("model"));
    }

    model.registerListener(this);

    pagerAdapter = new MyPagerAdapter(this, getSupportFragmentManager());
    pager = (ViewPager) findViewById(R.id.pager);
    pager.setAdapter(pagerAdapter);
    stepStrip = (StepPagerStrip) findViewById(R.id.strip);
    stepStrip.setOnPageSelectedListener(new StepPagerStrip.OnPageSelectedListener() {
      @Override public void onPageSelected(int position) {
        // Strip taps beyond the pager range are clamped to the last item, the review page.
        position = Math.min(pagerAdapter.getCount() - 1, position);
        if (pager.getCurrentItem() != position) {
          pager.setCurrentItem(position);
        }
      }
    });

    nextButton = (Button) findViewById(R.id.next_button);
    prevButton = (Button) findViewById(R.id.prev_button);

    pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override public void onPageSelected(int position) {
        // The strip still holds the page being left, because it is moved only in the else branch.
        // If that page is incomplete, VerifyEvent asks its fragment to show what is missing and
        // the pager snaps back; e.g. swiping from an incomplete page 1 to page 2 returns to 1.
        // Leaving the review page (index pages.size()) skips the check.
        int currentPage = stepStrip.getCurrentPage();
        if (currentPage < pages.size() && !pages.get(currentPage).isCompleted()) {
          EventBus.getDefault().post(new VerifyEvent());
          pager.setCurrentItem(currentPage);
        } else {
          stepStrip.setCurrentPage(position);

          // The selection caused by goToPageByKey only consumes the flag and keeps jumpingToPage
          // set; any other selection clears the jump mode and refreshes the buttons.
          if (skipNextPageChange) {
            skipNextPageChange = false;
          } else {
            jumpingToPage = false;
            updateNavigationButtons();
          }
        }
      }
    });

    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Current item pages.size() is the review page, so Next acts as Finish here.
        if (pager.getCurrentItem() == pages.size()) {
          if (location == null) {
            Crouton.makeText(MasterWizardActivity.this, R.string.turn_on_location, Style.INFO).show();
            return;
          }
          // Session fields come from SettingsManager and the form answers from the page Bundles;
          // "cover_photo" is written only by onActivityResult and can be absent.
          User user = new User(SettingsManager.getUserId(MasterWizardActivity.this),
              pages.get(0).getData().getString("name"),
              SettingsManager.getToken(MasterWizardActivity.this),
              SettingsManager.getLoginType(MasterWizardActivity.this),
              SettingsManager.getUserPhoto(MasterWizardActivity.this));
          user.setEmail(pages.get(0).getData().getString("email"));
          user.setPhotoCover(pages.get(0).getData().getString("cover_photo"));
          user.setCity(pages.get(1).getData().getString("city_data_name_key"));
          user.setCityId(pages.get(1).getData().getLong("city"));
          user.setCountry(pages.get(1).getData().getString("country_data_name_key"));
          user.setCountryId(pages.get(1).getData().getLong("country"));
          user.setState(pages.get(1).getData().getString("state"));
          user.setDetails(pages.get(2).getData().getString("details"));
          user.setLocation(location);
          user.setMaster(true);
          user.setMasterPhotoCount(0);

          // The user is stored locally and handed to the service before this screen finishes.
          SettingsManager.saveFullUser(MasterWizardActivity.this, user);
          startService(MasterUserService.getIntent(MasterWizardActivity.this, user));
          finish();
          // A new master gets their profile screen opened; in edit mode, UpdateMaster lets screens
          // already listening on EventBus refresh instead.
          if (!"edit_action".equals(getIntent().getAction())) {
            startActivity(MasterProfileActivity.createIntent(MasterWizardActivity.this, user));
          } else {
            EventBus.getDefault().post(new UpdateMaster(user));
          }
        } else {
          if (pages.get(pager.getCurrentItem()).isCompleted()) {
            // After a jump from review, Next returns to the review page rather than stepping
            // through the remaining pages.
            if (jumpingToPage) {
              pager.setCurrentItem(pagerAdapter.getCount() - 1);
            } else {
              pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
          } else {
            EventBus.getDefault().post(new VerifyEvent());
          }
        }
      }
    });

    prevButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        pager.setCurrentItem(pager.getCurrentItem() - 1);
      }
    });

    // Loads the page sequence, cut-off and strip size first, so fillPagesFromUser writes into the
    // Bundles of the pages just loaded.
    onPageTreeChanged();
    updateNavigationButtons();
    // A restored model keeps the edits made before the activity was recreated.
    if ("edit_action".equals(getIntent().getAction()) && savedInstanceState == null) {
      fillPagesFromUser(getIntent().<User>getParcelableExtra("user"));
    }
    // The service's location reaches this activity only as GPSChangeEvent, while it is registered
    // on EventBus.
    startService(GPSLocationService.createIntent(this));
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    model.unregisterListener(this);
  }

  /**
   * Only required pages can move the cut-off; the adapter and buttons are refreshed only when the
   * cut-off value actually changes.
   */
  @Override public void onPageDataChanged(Page page) {
    if (page.isRequired()) {
      if (recalculateCutOffPage()) {
        pagerAdapter.notifyDataSetChanged();
        updateNavigationButtons();
      }
    }
  }

  /**
   * Runs from onCreate and whenever the model reports a changed page list; the strip gets one
   * extra step for the review page.
   */
  public void onPageTreeChanged() {
    pages = model.getCurrentPageSequence();
    recalculateCutOffPage();
    stepStrip.setPageCount(pages.size() + 1); // + 1 = review step
    pagerAdapter.notifyDataSetChanged();
    updateNavigationButtons();
  }

  @Override public AbstractWizardModel getModel() {
    return model;
  }

  @Override public void goToPageByKey(String key) {
    // Searches from the last page down, so with duplicate keys the highest index wins; an unknown
    // key changes nothing.
    for (int i = (pages.size() - 1); i >= 0; i--) {
      if (pages.get(i).getKey().equals(key)) {
        skipNextPageChange = true;
        jumpingToPage = true;
        pager.setCurrentItem(i);
        updateNavigationButtons();
        break;
      }
    }
  }

  @Override public Page findPage(String key) {
    return model.findPage(key);
  }

  /**
   * On the review position Next becomes Finish with the done background; Prev is hidden on the
   * first page.
   */
  final void updateNavigationButtons() {
    int position = pager.getCurrentItem();
    if (position == pages.size()) {
      nextButton.setText(R.string.finish);
      nextButton.setBackgroundResource(R.drawable.selectable_done_button_background);
    } else {
      nextButton.setText(R.string.next);
      nextButton.setBackgroundResource(R.drawable.selectable_item_background);
      // Resolves the theme's medium text appearance so the Next label uses the theme's text style.
      TypedValue v = new TypedValue();
      getTheme().resolveAttribute(android.R.attr.textAppearanceMedium, v, true);
      nextButton.setTextAppearance(this, v.resourceId);
    }
    prevButton.setVisibility(position <= 0 ? View.INVISIBLE : View.VISIBLE);
  }

  /**
   * Cut-off is the index of the first required page not yet completed, or pages.size() when there
   * is none; e.g. [required and done, required and not done, optional] gives 1. Returns true only
   * when this differs from the adapter's stored limit.
   */
  private boolean recalculateCutOffPage() {
    int cutOffPage = pages.size();
    for (int i = 0; i < pages.size(); i++) {
      Page page = pages.get(i);
      if (page.isRequired() && !page.isCompleted()) {
        cutOffPage = i;
        break;
      }
    }

    if (pagerAdapter.getLimit() != cutOffPage) {
      pagerAdapter.setLimit(cutOffPage);
      return true;
    }

    return false;
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The cover photo request stores the picked URI on page 0 as "cover_photo", which is read at
    // finish.
    if (requestCode == MasterInfoFragment.REQUEST_COVER_PHOTO && resultCode == RESULT_OK) {
      Uri selectedPhotoUri = data.getData();
      String selectedPhoto = selectedPhotoUri.toString();
      pages.get(0).getData().putString("cover_photo", selectedPhoto);
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
    this.finish();
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBundle("model", model.save());
  }

  /**
   * A GPS-off event clears the stored location, so Finish shows the location prompt again.
   */
  public void onEventMainThread(GPSChangeEvent event) {
    if (event.getEnabled()) {
      location = event.getLocation();
    } else {
      location = null;
    }
  }

  /**
   * Null or empty messages are ignored.
   */
  public void onEventMainThread(UpdateEvent event) {
    if (!TextUtils.isEmpty(event.getMessage())) {
      Crouton.makeText(this, event.getMessage(), Style.ALERT).show();
    }
  }

  /**
   * Registration is paired with onResume, so bus events that arrive while paused are not delivered
   * to this activity.
   */
  @Override protected void onPause() {
    super.onPause();
    EventBus.getDefault().unregister(this);
  }

  @Override protected void onResume() {
    super.onResume();
    EventBus.getDefault().register(this);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    } else {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  /**
   * Yields one fragment per page plus a ReviewFragment at index pages.size(); the count is 0 until
   * pages are loaded.
   */
  public static class MyPagerAdapter extends FragmentStatePagerAdapter {
    private final MasterWizardActivity activity;
    private int limit;

    private Fragment currentFragment;

    public MyPagerAdapter(MasterWizardActivity activity, FragmentManager fm) {
      super(fm);
      this.activity = activity;
    }

    /**
     * Every fragment except the displayed one reports POSITION_NONE, so notifyDataSetChanged
     * rebuilds them from the current page list while the visible page stays in place.
     */
    @Override public int getItemPosition(Object object) {
      if (object == currentFragment) {
        return POSITION_UNCHANGED;
      }

      return POSITION_NONE;
    }

    @Override public Fragment getItem(int position) {
      if (position >= activity.pages.size()) {
        return new ReviewFragment();
      }

      return activity.pages.get(position).createFragment();
    }

    @Override public int getCount() {
      return activity.pages == null ? 0 : activity.pages.size() + 1;
    }

    /**
     * Records the displayed fragment for getItemPosition.
     */
    @Override public void setPrimaryItem(ViewGroup container, int position, Object object) {
      super.setPrimaryItem(container, position, object);
      currentFragment = (Fragment) object;
    }

    public int getLimit() {
      return limit;
    }

    /**
     * A negative limit is stored as Integer.MAX_VALUE; the limit starts at 0 and is only compared
     * in recalculateCutOffPage.
     */
    public void setLimit(int limit) {
      this.limit = limit < 0 ? Integer.MAX_VALUE : limit;
    }
  }
}
