/*
 * Shows photos full screen and pages through either an array of photo URLs or a list of Post
 * objects from the intent, using the URLs whenever that extra is present. PhotoPagerAdapter
 * creates a PhotoFragment per position and tracks live fragments by position, so back presses and
 * comment buttons can reach the current one. The selected position drives the action bar title,
 * the favorite icon stored through DBHelper, and sharing and downloading of the current photo URL.
 * Post pages are passed to onPostLoaded for subclasses. Creating the activity may load an
 * interstitial ad.
 */
package com.lannedor.vktattoo.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.VkTattooApplication;
import com.lannedor.vktattoo.ads.AdmobInterstitialAdapter;
import com.lannedor.vktattoo.data.Post;
import com.lannedor.vktattoo.data.User;
import com.lannedor.vktattoo.util.DBHelper;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import timber.log.Timber;

public class PhotoActivity extends BaseActivity {
  public static final String TAG = PhotoActivity.class.getName();
  /**
   * Index requested by the intent; only the fragment at this position receives the showComments
   * flag.
   */
  int initialIndex;
  boolean showComments;
  /**
   * Follows page selections and is read by onResume to refresh the title.
   */
  int currentIndex;
  PhotoActivity.PhotoPagerAdapter pagerAdapter;
  protected MenuItem favoriteItem;

  private CustomViewPager photoPager;

  /**
   * Builds a fragment tag in the "android:switcher:" form from a pager's view id and page index.
   */
  private String makeFragmentTag(int viewId, int index) {
    return "android:switcher:" + viewId + ":" + index;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_photo);
    maybeShowInterstitialAd();
    getActionBar().setDisplayShowTitleEnabled(true);
    getActionBar().setDisplayHomeAsUpEnabled(true);
    // Either extra may be missing but not both; the start index defaults to 0.
    final String[] photoUrls = getIntent().getStringArrayExtra("photo_url");
    final ArrayList<Post> posts = getIntent().getParcelableArrayListExtra("post");
    currentIndex = getIntent().getIntExtra("photo_index", 0);
    initialIndex = getIntent().getIntExtra("photo_index", 0);
    showComments = getIntent().getBooleanExtra("show_comments", false);

    if (photoUrls == null && posts == null) {
      throw new IllegalArgumentException("Photos list is EMPTY");
    }
    pagerAdapter = new PhotoPagerAdapter(this, getFragmentManager(), posts, photoUrls);
    photoPager = (CustomViewPager) findViewById(R.id.photo_pager);
    photoPager.setAdapter(pagerAdapter);
    // Keeps up to four pages on each side of the current one alive.
    photoPager.setOffscreenPageLimit(4);
    photoPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override public void onPageScrolled(int i, float v, int i2) {
      }

      @Override public void onPageSelected(int i) {
        currentIndex = i;
        updateTitle(pagerAdapter.getPost(currentIndex), pagerAdapter.getPageTitle(currentIndex).toString());
      }

      @Override public void onPageScrollStateChanged(int i) {
      }
    });
    // Moves to the requested start page after the adapter is set; onResume also refreshes the
    // title for the starting page.
    photoPager.setCurrentItem(currentIndex);
  }

  /**
   * nextInt(99) returns 0–98, so random <= 30 holds for 31 of the 99 values; the app-wide counter
   * rises only when an ad is actually loaded, and no ad loads once it reaches 4.
   */
  private void maybeShowInterstitialAd() {
    Random r = new Random();
    int random = r.nextInt(99);
    if (VkTattooApplication.getActivityCount() < 4 && random <= 30) {
      VkTattooApplication.incrementActivityCount();
      new AdmobInterstitialAdapter(this).loadAd();
    }
  }

  /**
   * Looks up a fragment tagged in the "android:switcher:" form for this pager id and position; the
   * FragmentManager returns null when no fragment carries that tag.
   */
  public Fragment findFragment(ViewPager pager, int position) {
    String tag = makeFragmentTag(pager.getId(), position);
    return getFragmentManager().findFragmentByTag(tag);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.activity_photo, menu);
    favoriteItem = menu.findItem(R.id.photo_favorite);
    // The menu item exists only from here on, so earlier updateFavoriteIcon calls leave the icon
    // alone and this call sets it.
    updateFavoriteIcon(false);
    return true;
  }

  /**
   * Post pages leave the title untouched and go to onPostLoaded; only URL pages set the "n/total"
   * title. The favorite icon is refreshed in both cases.
   */
  protected void updateTitle(Post post, String title) {
    updateFavoriteIcon(false);
    if (post != null) {
      onPostLoaded(post, post.getPhotoUrl());
      return;
    }
    getActionBar().setTitle(title);
  }

  /**
   * Called with the post of the selected page and its photo URL; subclasses show its details.
   */
  protected void onPostLoaded(Post post, String url) {
  }

  /**
   * Opens the profile of the post's author, built from the author fields the post carries.
   */
  protected void openAuthorPage(Post post) {
    User author = new User(post.getPhotoUserId(), post.getPhotoUserName(), null, null, post.getPhotoUserPhoto());
    startActivity(MasterProfileActivity.createIntent(this, author));
  }

  /**
   * With performSave the stored favorite flag of the current URL is flipped and saved; otherwise
   * it is only read. In both cases the icon shows the stored state.
   */
  protected void updateFavoriteIcon(boolean performSave) {
    boolean favorite = false;
    if (performSave) {
      favorite = !DBHelper.isFavorite(this, getCurrentPhotoUrl());
      DBHelper.updateFavorite(this, getCurrentPhotoUrl(), favorite);
    } else {
      favorite = DBHelper.isFavorite(this, getCurrentPhotoUrl());
    }
    if (favoriteItem != null) {
      favoriteItem.setIcon(
          favorite ? R.drawable.ic_title_favorites_activated : R.drawable.ic_title_favorites_default);
    }
  }

  /**
   * Uses the pager's current item, not currentIndex; post pages give the post's photo URL, and URL
   * pages give the array entry.
   */
  private String getCurrentPhotoUrl() {
    Post post = pagerAdapter.getPost(photoPager.getCurrentItem());
    if (post == null) {
      return pagerAdapter.getUrl(photoPager.getCurrentItem());
    } else {
      return post.getPhotoUrl();
    }
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Respond to the action bar's Up/Home button
      case android.R.id.home:
        onBackPressed();
        return true;
      case R.id.photo_share:
        sharePhoto();
        return true;
      case R.id.photo_favorite:
        updateFavoriteIcon(true);
        return true;
      case R.id.photo_download:
        downloadPhoto();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Shares a text message that contains the photo URL, not the image itself.
   */
  private void sharePhoto() {
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.tattoo));
    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.cool_tattoo, getCurrentPhotoUrl()));
    shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_with)));
  }

  private void downloadPhoto() {
    // Picasso's get() blocks until the bitmap is loaded, so loading and writing happen in
    // doInBackground, and the Toast is shown in onPostExecute on the main thread.
    new AsyncTask<String, Void, String>() {
      protected String saveImageToFile(String... params) {
        Bitmap bm = null;
        ByteArrayOutputStream bos = null;
        String fileName = null;
        FileOutputStream fos = null;
        try {
          bm = Picasso.with(PhotoActivity.this).load(params[0]).get();
          bos = new ByteArrayOutputStream();
          // The bitmap is re-encoded as JPEG at quality 100 in memory, then written to a new file
          // in the external storage root, named after the current time in milliseconds.
          bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
          File file = new File(Environment.getExternalStorageDirectory()
              + File.separator
              + System.currentTimeMillis()
              + ".jpg");
          fileName = file.getAbsolutePath();
          file.createNewFile();
          fos = new FileOutputStream(file);
          fos.write(bos.toByteArray());
          // The absolute path is returned on success; an IOException yields null, which selects
          // the error message.
          return fileName;
        } catch (IOException ioe) {
          Timber.e(TAG, ioe);
          return null;
        } finally {
          try {
            if (fos != null) {
              fos.close();
            }
            if (bos != null) {
              bos.close();
            }
            if (fos != null) {
              fos.close();
            }
          } catch (IOException ioe) {
            // igonre
          }
        }
      }

      protected void showDownloadResult(String fileName) {
        // A null or empty file name means the download failed.
        String msg =
            !TextUtils.isEmpty(fileName) ? getString(R.string.msg_file_downloaded, fileName)
                : getString(R.string.msg_error_download);

        Toast.makeText(PhotoActivity.this, msg, Toast.LENGTH_LONG).show();
      }

      @Override protected void onPostExecute(String s) {
        showDownloadResult(s);
      }

      @Override protected String doInBackground(String... params) {
        return saveImageToFile(params);
      }
    }.execute(getCurrentPhotoUrl());
  }

  @Override protected void onResume() {
    super.onResume();
    // Refreshes the title and favorite icon for currentIndex, covering the starting page and
    // returns from other screens.
    updateTitle(pagerAdapter.getPost(currentIndex), pagerAdapter.getPageTitle(currentIndex).toString());
  }

  @Override public void onBackPressed() {
    // If the current fragment had comments expanded and collapses them, the back press is
    // consumed; a position without a live fragment falls through to the default back handling.
    PhotoFragment currentFragment = (PhotoFragment) pagerAdapter.getFragmentAt(photoPager.getCurrentItem());
    if (currentFragment != null && currentFragment.collapseComments()) {
      return;
    }
    super.onBackPressed();
  }

  static class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Post> posts;
    private String[] urls;
    /**
     * Position-to-fragment map filled in instantiateItem and cleared in destroyItem; getFragmentAt
     * returns null for positions that are not alive.
     */
    SparseArray<Fragment> fragments = new SparseArray<>();
    final PhotoActivity activity;

    public PhotoPagerAdapter(PhotoActivity activity, FragmentManager fm, ArrayList<Post> posts,
        String[] urls) {
      super(fm);
      this.activity = activity;
      this.posts = posts;
      this.urls = urls;
    }

    @Override public Fragment getItem(int position) {
      // Only the initially requested position gets showComments; every other page starts with
      // comments off.
      return urls == null ? PhotoFragment.newInstance(posts.get(position), null, position,
          activity.initialIndex == position ? activity.showComments : false)
          : PhotoFragment.newInstance(null, urls[position], position,
              activity.initialIndex == position ? activity.showComments : false);
    }

    @Override public Object instantiateItem(ViewGroup container, int position) {
      Fragment fragment = (Fragment) super.instantiateItem(container, position);
      fragments.put(position, fragment);
      return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
      fragments.remove(position);
      super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
      return urls != null ? urls.length : posts.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // Position is zero-based; e.g. position 2 of 5 photos gives "3/5".
      return (position + 1) + "/" + (urls != null ? urls.length : posts.size());
    }

    public String getUrl(int pos) {
      return urls != null ? urls[pos] : posts.get(pos).getPhotoUrl();
    }

    public Fragment getFragmentAt(int pos) {
      return fragments.get(pos);
    }

    public Post getPost(int position) {
      // Returns a post only in post mode and for an index within the list; in URL mode it is
      // always null.
      if (urls == null && posts.size() > position) {
        return posts.get(position);
      }
      return null;
    }
  }

  /**
   * Forwards the clicked view to the current page's fragment; the current position must have a
   * live fragment.
   */
  public void showComment(View btn) {
    PhotoFragment fragment =
        (PhotoFragment) pagerAdapter.getFragmentAt(photoPager.getCurrentItem());
    fragment.onClickIgnored(btn);
  }

  public void hideComment(View btn) {

  }
}
