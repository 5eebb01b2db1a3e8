/*
 * Shows one user's profile: a header with two swipeable pages (photo, name and place on one, email
 * and details on the other) sits as the first row of a grid of that user's posts, which a loader
 * fetches by user id. The user comes from the fragment arguments, and the two page views must be
 * created before they are bound. The action bar shows a custom author view whose background and
 * content switch between hidden and fully shown as the grid scrolls. EventBus events reload the
 * posts or rebind a changed user. The last scroll position is kept in a static field shared by
 * every instance.
 */
package com.lannedor.vktattoo.ui;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.data.Post;
import com.lannedor.vktattoo.data.User;
import com.lannedor.vktattoo.events.UpdateEvent;
import com.lannedor.vktattoo.events.UpdateMaster;
import com.lannedor.vktattoo.task.MasterProfileTask;
import com.lannedor.vktattoo.ui.widget.GridView;
import com.lannedor.vktattoo.ui.widget.RoundedTransformation;
import com.lannedor.vktattoo.util.SettingsManager;
import com.lannedor.vktattoo.util.UIUtils;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class MasterProfileFragment extends Fragment implements
		LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener {

	public static final String TAG = MasterProfileFragment.class.getName();

	// Used to persist position between orientation changes
	private static int scrollPosition = 0;

	// User data
	private User user;

	/**
	 * Set by createPageViews and read by bindMasterInfo, so the page views must exist before any
	 * binding.
	 */
	private View photoView;
	private View infoView;
	/**
	 * Stays null until the first non-empty load. onActivityCreated uses that to choose between
	 * starting the loader and reusing this adapter.
	 */
	private ArrayAdapter<Post> adapter;
	private GridView albumGrid;
	/**
	 * Backs the adapter in the same order, so getPhotoUrls and grid positions line up.
	 */
	private List<Post> posts;
	private View emptyView;

	/**
	 * The scroll listener reads this header's Y offset to tell how far the grid has scrolled.
	 */
	View headerView;
	private Drawable actionBarBackground;

	private int headerHeight;
	int statusBarHeight;
	/**
	 * Computed as -headerHeight + actionBarHeight + statusBarHeight. With 300, 56 and 25 pixels it
	 * is -219, so only its magnitude of 219 is compared.
	 */
	int scrollThreshold;
	int imageSize;
	private int actionBarHeight;

	/**
	 * Scales alpha from 0..1 to 0..255, so 1.0 gives 255 and 0 gives 0. The drawable is set again
	 * after the change so the bar picks it up. This needs setupActionBar to have run first,
	 * because it creates the drawable and the custom view.
	 */
	void applyScrollAlpha(float alpha) {

		ActionBar actionBar = getActivity().getActionBar();
		actionBarBackground.setAlpha((int) (255 * alpha));
		actionBar.setBackgroundDrawable(actionBarBackground);

		actionBar.getCustomView().setAlpha(alpha); // Zeugs in der ActionBar
	}

	/**
	 * Stores the user under the "user" key that onActivityCreated reads. It also resets the shared
	 * scroll position so a newly opened profile starts at the top.
	 */
	public static MasterProfileFragment newInstance(User user) {
		Bundle args = new Bundle();
		args.putParcelable("user", user);

		MasterProfileFragment f = new MasterProfileFragment();
		f.setArguments(args);
		scrollPosition = 0;
		return f;
	}

	/**
	 * Returns false when no user id is stored, as both null and "" fail the TextUtils check.
	 * Otherwise it compares the stored id with this profile's id. Needs user to be non-null.
	 */
	private boolean isOwnProfile(Context context) {

		String userId = SettingsManager.getUserId(context);

		return !TextUtils.isEmpty(userId) && user.getUserId().equals(userId);
	}

	private View setupEmptyView(Context context) {
		// Initially the photo grid view is hidden by a progress bar. Initialize
		// it with an empty
		// view and only show it once it's finished loading.
		View view = getView().findViewById(R.id.profile_empty_view);
		// Only the add-photo action inside the empty view changes here. The empty view itself
		// stays as the layout left it until showPosts decides.
		if (isOwnProfile(context)) {
			// If this is the signed in user's profile, show a special empty
			// view
			// which lets the user upload more photos
			View actionView = view
					.findViewById(R.id.profile_add_photo_action);
			actionView.setVisibility(View.VISIBLE);

			actionView.setOnClickListener(new AddPhotoClickListener(this));
		}

		return view;
	}

	/**
	 * Turns on the custom view, installs the author layout and sets the strip background.
	 * bindAuthorHeader and applyScrollAlpha both depend on these.
	 */
	private void setupActionBar() {
		getActivity().getActionBar().setDisplayShowCustomEnabled(true);
		View view = View.inflate(getActivity(), R.layout.photo_author_view,
				null);
		getActivity().getActionBar().setCustomView(view);

		actionBarBackground = getResources().getDrawable(
				R.drawable.black_strip_action_bar);
		getActivity().getActionBar().setBackgroundDrawable(actionBarBackground);
	}

	private void bindAuthorHeader() {
		View view = getActivity().getActionBar().getCustomView();
		ImageView ivPhoto = (ImageView) view.findViewById(R.id.author_photo);
		Picasso.with(getActivity()).load(user.getPhoto()).placeholder(R.drawable.placeholder)
				.transform(new RoundedTransformation(36, 0)).into(ivPhoto);

		TextView tvName = (TextView) view.findViewById(R.id.author_title);
		tvName.setText(TextUtils.isEmpty(user.getName()) ? "" : user.getName());

		TextView tvLocation = (TextView) view
				.findViewById(R.id.author_subtitle);
		tvLocation.setText(buildSubtitle());
	}

	/**
	 * List order fixes the pager order: page 0 is the photo view and page 1 is the info view. Each
	 * call also replaces the photoView and infoView fields.
	 */
	private List<View> createPageViews() {
		List<View> pageViews = new ArrayList<View>();

		pageViews.add(createPhotoView());
		pageViews.add(createInfoView());

		return pageViews;
	}

	/**
	 * Skips empty parts. Country "A", state "B" and city "C" give "A, B, C"; with no state the
	 * result is "A, C".
	 */
	private String buildSubtitle() {
		StringBuilder builder = new StringBuilder();
		if (!TextUtils.isEmpty(user.getCountry()))
			builder.append(user.getCountry()).append(", ");

		if (!TextUtils.isEmpty(user.getState()))
			builder.append(user.getState()).append(", ");

		if (!TextUtils.isEmpty(user.getCity()))
			builder.append(user.getCity());

		return builder.toString();
	}

	private View createInfoView() {
		infoView = View.inflate(getActivity(), R.layout.master_info_profile,
				null);
		return infoView;
	}

	private View createPhotoView() {
		photoView = View.inflate(getActivity(), R.layout.photo_master_view,
				null);
		return photoView;
	}

	/**
	 * Fills the info page with email and details and the photo page with name, place and a rounded
	 * photo. Each null or empty text becomes "".
	 */
	private void bindMasterInfo() {

		TextView tvEmail = (TextView) infoView.findViewById(R.id.profile_email);
		tvEmail.setText(TextUtils.isEmpty(user.getEmail()) ? "" : user
				.getEmail());

		TextView tvDetails = (TextView) infoView
				.findViewById(R.id.profile_details);
		tvDetails.setText(TextUtils.isEmpty(user.getDetails()) ? ""
				: user.getDetails());

		TextView tvName = (TextView) photoView.findViewById(R.id.master_title);
		tvName.setText(TextUtils.isEmpty(user.getName()) ? "" : user.getName());

		TextView tvLocation = (TextView) photoView
				.findViewById(R.id.master_subtitle);
		tvLocation.setText(buildSubtitle());

		ImageView ivPhoto = (ImageView) photoView
				.findViewById(R.id.master_photo);
		Picasso.with(getActivity()).load(user.getPhoto()).placeholder(R.drawable.placeholder)
				.transform(new RoundedTransformation(36, 0)).into(ivPhoto);

	}

	/**
	 * Index i holds post i's URL, so the index sent to PhotoActivity points at the tapped post.
	 */
	private String[] getPhotoUrls() {
		String[] urls = new String[posts.size()];
		for (int i = 0; i < posts.size(); i++) {
			urls[i] = posts.get(i).getPhotoUrl();
		}
		return urls;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu is never invoked.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_master_profiles, null);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		user = getArguments().getParcelable("user");

		// With no user the method stops here: no header, no loader and no EventBus registration
		// take place.
		if (user == null) {
			Timber.e("", "Null user passed to profile");
			return;
		}

		headerView = View.inflate(getActivity(), R.layout.master_profile_header,
				null);
		
		emptyView = setupEmptyView(getActivity());
		setupActionBar();
		
		Resources r = getResources();
		headerHeight = r.getDimensionPixelSize(R.dimen.master_header_height);
		statusBarHeight = UIUtils.getWindowTitleSize(getActivity());
		// Example: header 300, action bar 56 and status bar 25 give a threshold of -219.
		scrollThreshold = -headerHeight + getActionBarHeight()
				+ statusBarHeight;
		// Half the screen width, used as the square resize target for each portfolio image.
		imageSize = UIUtils.getScreenWidth(getActivity()) / 2;

		MasterPagerAdapter adapter = new MasterPagerAdapter(
				this, createPageViews());
		CustomViewPager vpPages = (CustomViewPager) headerView.findViewById(R.id.master_page);
		vpPages.setAdapter(adapter);
		// A limit of 4 is above the two pages, so both pages stay attached while swiping.
		vpPages.setOffscreenPageLimit(4);

		CirclePageIndicator indicator = (CirclePageIndicator) headerView
				.findViewById(R.id.indicator);
		indicator.setViewPager(vpPages);
	
	
		albumGrid = (GridView) getView().findViewById(R.id.album_grid);

		// From here on, the header's cells count in the grid's item positions, and onItemClick
		// takes them off.
		albumGrid.addHeaderView(headerView);
		
		albumGrid.setOnItemClickListener(this);
		albumGrid.setOnScrollListener(new HeaderScrollListener(this));
		
		// Only show the grid view if we've finished loading the posts
		if (this.adapter == null) {
			Bundle bundle = new Bundle();
			bundle.putString("userId", user.getUserId());
	
			// Loader id 0 carries the user id that onCreateLoader passes to MasterProfileTask.
			getLoaderManager().initLoader(0, bundle, this);
		} else {
			albumGrid.setAdapter(this.adapter);
		}

		// Bind user info
		bindMasterInfo();
		bindAuthorHeader();

		// Registered only after every view is set up, so event handlers can rebind. onDestroy
		// unregisters it.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// Persist the scroll position
		scrollPosition = albumGrid.getFirstVisiblePosition();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_profile, menu);
	}

	@Override
	public Loader<List<Post>> onCreateLoader(int id, Bundle args) {
		// Shows the spinner for each new or restarted load. showPosts hides it again.
		getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);

		return new MasterProfileTask(getActivity(), args.getString("userId"));
	}

	/**
	 * Returns early once the fragment is detached. An empty or null result shows the empty view.
	 * The adapter is rebuilt only when none exists or the count changed: a reload returning 12
	 * posts over 12 shown keeps the current adapter and list.
	 */
	public void showPosts(Loader<List<Post>> loader, List<Post> posts) {
		if (getActivity() == null) {
			// Make sure activity is not null
			return;
		}

		getView().findViewById(R.id.loading).setVisibility(View.GONE);

		if (posts == null || posts.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			if (this.adapter == null || adapter.getCount() != posts.size()) {
				emptyView.setVisibility(View.GONE);

				this.posts = posts;
				this.adapter = new PortfolioAdapter(this, getActivity(),
						R.layout.master_portfolio_item, posts);

				albumGrid.setAdapter(adapter);
				// Restores the static position saved in onSaveInstanceState.
				albumGrid.setSelection(scrollPosition);
			}
		}
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		showPosts(loader, (List<Post>) data);
	}

	/**
	 * Nothing holds loader data beyond the adapter, so a reset needs no cleanup here.
	 */
	@Override
	public void onLoaderReset(Loader loader) {

	}

	/**
	 * Example: a grid count of 14 with 12 posts means 2 header cells, so tapped position 5 becomes
	 * post 3. Posts with a null id open nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The grid's position counts the header row's cells too; they are taken off first.
		position -= parent.getCount() - adapter.getCount();
		if (adapter.getItem(position).getId() != null) {
			Intent i = new Intent(getActivity(), PhotoActivity.class);
			i.putExtra("photo_index", position);
			i.putExtra("photo_url", getPhotoUrls());
			getActivity().startActivity(i);
		}
	}

	/*
	 * Event handling: reload the posts on updates and rebind the master
	 * profile when it changes
	 */
	@SuppressWarnings("unused")
	public void onEventMainThread(UpdateEvent event) {
		// restartLoader runs onCreateLoader again, so the spinner shows and showPosts receives the
		// new list.
		reloadPosts();
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(UpdateMaster event) {
		// The field takes the event's user even when it is null; only a non-null user is rebound.
		user = event.getUser();
		if (user != null) {
			bindMasterInfo();
			bindAuthorHeader();
		}
	}

	public void reloadPosts() {
		Bundle bundle = new Bundle();
		bundle.putString("userId", user.getUserId());

		// Drops any running load with id 0 and starts a fresh one for the current user.
		getLoaderManager().restartLoader(0, bundle, this);
	}

	/**
	 * Caches the size lazily, with 0 meaning not fetched yet. If UIUtils returns 0, it is fetched
	 * again on every call.
	 */
	public int getActionBarHeight() {
		if (actionBarHeight != 0) {
			return actionBarHeight;
		}

		actionBarHeight = UIUtils.getActionBarSize(getActivity());
		return actionBarHeight;
	}

	/**
	 * Keeps a reference to the fragment and reads its header, status bar height and threshold on
	 * every scroll.
	 */
	static class HeaderScrollListener implements AbsListView.OnScrollListener {
		final MasterProfileFragment fragment;

		HeaderScrollListener(MasterProfileFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Show the action bar once the header has scrolled past the threshold
			float f = 0.0F;
			// The bar switches fully on or off, never in between. With a threshold of -219 and a
			// status bar of 25, a header at Y -250 gives 225 > 219, so alpha is 1. At -200 it
			// gives 175, so alpha is 0 unless a later row is first visible.
			if ((Math.abs(fragment.headerView.getY()) - fragment.statusBarHeight > Math
					.abs(fragment.scrollThreshold)) || (firstVisibleItem > 0))
				f = 1.0F;
			fragment.applyScrollAlpha(f);
		}

		@Override
		public void onScrollStateChanged(AbsListView view,
				int scrollState) {
		}
	}

	static class AddPhotoClickListener implements View.OnClickListener {
		final MasterProfileFragment fragment;

		AddPhotoClickListener(MasterProfileFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onClick(View view) {
			// Started through the activity with request code 1, so the result goes to the
			// activity's onActivityResult, not to this fragment's.
			fragment
					.getActivity()
					.startActivityForResult(
							CameraActivity.createMasterPhotoIntent(fragment.getActivity()),
							1);
		}
	}

	/**
	 * Binds each post's photo into a recycled cell and keeps the image view lookup in a ViewHolder
	 * stored on the cell's tag.
	 */
	static class PortfolioAdapter extends ArrayAdapter<Post> {
		final MasterProfileFragment fragment;

		PortfolioAdapter(MasterProfileFragment fragment, Context context, int resource,
				List<Post> list) {
			super(context, resource, list);
			this.fragment = fragment;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			if (convertView == null)
				convertView = View.inflate(fragment.getActivity(),
						R.layout.master_portfolio_item, null);
			// A freshly inflated cell has no tag yet, so its holder is built once and then reused.
			ViewHolder viewHolder = (ViewHolder) convertView
					.getTag();
			if (viewHolder == null) {
				viewHolder = new ViewHolder(this);
				viewHolder.imageView = ((SquaredImageView) convertView
						.findViewById(R.id.masterImageView));
				convertView.setTag(viewHolder);
			}
			// Picasso cancels any earlier request on the same ImageView, so a recycled cell shows
			// only its current post. Images are cropped to an imageSize square.
			Picasso.with(getContext())
					.load(getItem(position).getPhotoUrl())
					.resize(fragment.imageSize, fragment.imageSize).centerCrop()
					.placeholder(R.drawable.placeholder).into(viewHolder.imageView);
			
			return convertView;
		}

		static class ViewHolder {
			public SquaredImageView imageView;
			final PortfolioAdapter adapter;

			ViewHolder(PortfolioAdapter adapter) {
				this.adapter = adapter;
			}
		}
	}

	/**
	 * Serves a fixed list of prebuilt views instead of creating pages on demand.
	 */
	static class MasterPagerAdapter extends PagerAdapter {

		final MasterProfileFragment fragment;
		private List<View> pageViews;

		public MasterPagerAdapter(MasterProfileFragment fragment, List<View> pageViews) {
			this.fragment = fragment;
			this.pageViews = pageViews;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return addPageView(container, position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so an identity check is enough.
			return view == object;
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		public View addPageView(ViewGroup container, int position) {
			ViewPager pager = (ViewPager) container;

			// A view that already has a parent cannot be added again, so a page that is already
			// attached is returned as it is.
			if (pageViews.get(position).getParent() == null) {
				pager.addView(pageViews.get(position), 0);
			}

			return pageViews.get(position);
		}

	}
}
