/*
 * Shows posts from the local post content provider through a cursor loader, filtered and sorted by
 * the stream type stored in the fragment arguments, and starts a background service to fetch more
 * post metadata when needed. onLoadFinished rebuilds the cached post list and the adapter. On the
 * first load of an empty table it shows the progress view and requests a full fill; on the first
 * load with data it requests posts newer than the first row. Scrolling to the end shows a loading
 * footer and requests posts older than the last row, and pull-to-refresh requests newer posts plus
 * like and comment counts. A shared loading flag blocks overlapping requests until an UpdateEvent,
 * received only while resumed, clears it and removes the footer.
 */
package com.lannedor.vktattoo.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.actions.CommentShowActionListener;
import com.lannedor.vktattoo.data.Post;
import com.lannedor.vktattoo.events.UpdateEvent;
import com.lannedor.vktattoo.loader.StreamCursorLoader;
import com.lannedor.vktattoo.services.CommentCountDownloadService;
import com.lannedor.vktattoo.services.LikeCountDownloadService;
import com.lannedor.vktattoo.services.StreamDownloadMetadataService;
import com.lannedor.vktattoo.ui.adapter.StreamCursorAdapter;
import com.lannedor.vktattoo.util.DateTimeUtil;
import com.lannedor.vktattoo.util.FillType;
import com.lannedor.vktattoo.util.FilterStreamType;
import com.lannedor.vktattoo.util.SettingsManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import timber.log.Timber;

public class StreamFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener, CommentShowActionListener {
    /**
     * Added to the stream type's code to form the loader id, for example code 2 gives loader 12.
     */
    private static final int STREAM_LOADER_ID = 10;
    /**
     * Rows of the current cursor as Post objects, rebuilt by updatePosts and passed whole to
     * StreamPhotoActivity.
     */
    private ArrayList<Post> posts = new ArrayList<Post>();
    /**
     * Last cursor row; its timestamp anchors requests for older posts.
     */
    private Post lastPost;
    /**
     * First cursor row; anchors requests for newer posts and stays null until a non-empty cursor
     * arrives, which keeps pull-to-refresh inactive.
     */
    Post firstPost;
    /**
     * True until the first onLoadFinished after a view is created.
     */
    private boolean firstLoad = true;
    private TextView emptyView;
    private FilterStreamType streamType;
    /**
     * Item total seen the last time the list reached its end, so each new end triggers one
     * older-posts request instead of one per scroll callback.
     */
    private int lastScrollEnd;
    private View footerView;
    /**
     * Set when a metadata download starts and cleared only by an UpdateEvent; while true,
     * startMetadataDownload does nothing.
     */
    private boolean loading;
    /**
     * Saved scroll position, applied on the first load that has data.
     */
    private Parcelable listState;
    private View listContainer;
    private View progressContainer;
    /**
     * Lets setContentVisible skip work and animation when the state does not change.
     */
    private boolean contentShown;
    SwipeRefreshLayout refreshLayout;

    /**
     * Stores the enum name; onActivityCreated and onCreateLoader turn it back into the enum with
     * valueOf.
     */
    public static Fragment newInstance(FilterStreamType streamType) {
        StreamFragment fragment = new StreamFragment();
        Bundle args = new Bundle();

        args.putString("stream_type", streamType.name());
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * On an empty cursor posts becomes empty, but firstPost and lastPost keep their previous
     * values.
     */
    private void updatePosts(Cursor cursor) {
        posts.clear();

        if (cursor.moveToFirst()) {
            firstPost = Post.fromCursor(cursor);

            do {
                posts.add(Post.fromCursor(cursor));
            } while (cursor.moveToNext());

            // Rewinds the cursor because the adapter reads from the same cursor.
            cursor.moveToFirst();
        }

        if (cursor.moveToLast()) {
            lastPost = Post.fromCursor(cursor);
            cursor.moveToFirst();
        }
    }

    /**
     * For FillType.All the timestamp sent is 0 and post is never read, which is why onLoadFinished
     * can pass null; other fill types need a non-null post.
     */
    private void startMetadataDownload(Post post, FillType fillType) {
        if (!loading) {
            getActivity().startService(StreamDownloadMetadataService.getIntent(getActivity(),
                    fillType == FillType.All ? 0 : post.getTimestamp(), fillType, SettingsManager.getUserId(getActivity()), streamType));

            loading = true;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        FilterStreamType streamType = FilterStreamType.valueOf(args.getString("stream_type"));

        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = "";

        // Popular keeps posts from the last fifteen days with more than 1 comment, Top those with
        // more than 10 likes; other types get no filter. A post with exactly 1 comment is left out
        // of Popular because the test is strict.
        switch (streamType) {
            case Popular:
                selection = "commentCount > ? AND timestamp > ?";
                selectionArgs = new String[]{String.valueOf(1), String.valueOf(DateTimeUtil.getFifteenDaysAgoMillis())};
                sortOrder += "commentCount DESC, ";
                break;
            case Top:
                selection = "likeCount > ? AND timestamp > ?";
                selectionArgs = new String[]{String.valueOf(10), String.valueOf(DateTimeUtil.getFifteenDaysAgoMillis())};
                sortOrder += "likeCount DESC, ";
                break;
        }

        // Timestamp is the only order for unfiltered types and the tie-breaker otherwise, so Top
        // sorts by "likeCount DESC, timestamp DESC".
        sortOrder += "timestamp DESC";

        return new StreamCursorLoader(getActivity(), Post.Db.CONTENT_URI, selection, selectionArgs, sortOrder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain the swipeRefresh, internalEmpty, listContainer and
        // progressContainer ids looked up in onViewCreated.
        return inflater.inflate(R.layout.fragment_stream, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the adapter so the list stops reading the cursor the loader is releasing.
        setListAdapter(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Only an empty first load triggers the full fill; the progress view stays up until an
        // UpdateEvent calls setListShown(true). Empty cursors on later loads go to the else
        // branch.
        if (cursor.getCount() == 0 && firstLoad) {
            setListShown(false);
            startMetadataDownload(null, FillType.All);
        } else {
            StreamCursorAdapter streamCursorAdapter = (StreamCursorAdapter) getListAdapter();
            updatePosts(cursor);

            if (streamCursorAdapter == null) {
                streamCursorAdapter = new StreamCursorAdapter(getActivity(), cursor, (HomeActivity) getActivity(), this);

                setListAdapter(streamCursorAdapter);
            } else {
                boolean remove = false;

                // The count is compared before swapCursor changes what the adapter reports; equal
                // counts, say 40 rows before and after, mean the last older-posts request added
                // nothing, so the footer is dropped.
                if (cursor.getCount() == streamCursorAdapter.getCount()) {
                    remove = true;
                }

                streamCursorAdapter.swapCursor(cursor);

                if (remove) {
                    removeFooter();
                }
            }

            emptyView.setVisibility(View.GONE);

            // On the first load with data, restores the saved scroll position, drops the footer if
            // the last post is already known to be loaded, and asks for posts newer than
            // firstPost.
            if (firstLoad) {
                if (listState != null) {
                    getListView().onRestoreInstanceState(listState);

                    if (SettingsManager.isLastPostLoaded(getActivity())) {
                        removeFooter();
                    }
                }

                startMetadataDownload(firstPost, FillType.New);
            }
        }

        // Cleared after every result so later content changes do not repeat the full fill or the
        // new-posts request.
        firstLoad = false;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Drops any menu_photo item already in the menu before this fragment's menu is added;
        // selecting that id is handled in onOptionsItemSelected.
        menu.removeItem(R.id.menu_photo);
        inflater.inflate(R.menu.fragment_stream, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reset for each new view so the next load again restores scroll state and requests newer
        // posts.
        firstLoad = true;

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        refreshLayout.setColorScheme(
                android.R.color.holo_blue_dark,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_red_dark);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Ignored until a post has loaded; the spinner stops on UpdateEvent. If a download
                // is already running only the count services start.
                if (firstPost != null) {
                    refreshLayout.setRefreshing(true);

                    startMetadataDownload(firstPost, FillType.New);
                    getActivity().startService(LikeCountDownloadService.createIntent(getActivity()));
                    getActivity().startService(CommentCountDownloadService.createIntent(getActivity()));
                }
            }

        });

        getListView().setOnScrollListener(this);

        // Inflated once and reused; onScroll adds it to the list on first need.
        footerView = LayoutInflater.from(getActivity()).inflate(R.layout.loading_footer, null);

        emptyView = (TextView) view.findViewById(R.id.internalEmpty);

        listContainer = view.findViewById(R.id.listContainer);
        progressContainer = view.findViewById(R.id.progressContainer);

        // Starts as shown so that setListShown(false) on an empty first load actually switches to
        // the progress view.
        contentShown = true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = ((StreamCursorAdapter) getListAdapter()).getCursor();

        // Rebuilt from the adapter's cursor so the clicked position indexes the same rows in the
        // list handed to the photo screen.
        updatePosts(cursor);
        getActivity().startActivity(StreamPhotoActivity.newIntent(getActivity(), posts, position, false));
    }

    @Override
    public void onPostCommentRequested(Post post, int index) {
        // Without a stored user id the login screen opens with request code 1011; otherwise the
        // photo screen opens at that index with comments shown.
        if (SettingsManager.getUserId(getActivity()) == null) {
            startActivityForResult(LoginActivity.createIntent(getActivity(), R.string.comment_posts), 1011);
        } else {
            Cursor cursor = ((StreamCursorAdapter) getListAdapter()).getCursor();

            updatePosts(cursor);
            getActivity().startActivity(StreamPhotoActivity.newIntent(getActivity(), posts, index, true));
        }
    }

    @Override
    public void setListShown(boolean shown) {
        // Replaces ListFragment's handling so this fragment's own progress and list containers are
        // toggled.
        setContentVisible(shown, true);
    }

    public void setContentVisible(boolean visible, boolean animate) {
        // Cross-fades the two containers; a hidden list is INVISIBLE rather than GONE.
        if (contentShown != visible) {
            contentShown = visible;
            if (visible) {
                if (animate) {
                    progressContainer.startAnimation(AnimationUtils.loadAnimation(
                            getActivity(), android.R.anim.fade_out));
                    listContainer.startAnimation(AnimationUtils.loadAnimation(
                            getActivity(), android.R.anim.fade_in));
                }
                progressContainer.setVisibility(View.GONE);
                listContainer.setVisibility(View.VISIBLE);
            } else {
                if (animate) {
                    progressContainer.startAnimation(AnimationUtils.loadAnimation(
                            getActivity(), android.R.anim.fade_in));
                    listContainer.startAnimation(AnimationUtils.loadAnimation(
                            getActivity(), android.R.anim.fade_out));
                }
                progressContainer.setVisibility(View.VISIBLE);
                listContainer.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.menu_photo:
                ((HomeActivity) getActivity()).uploadPhoto();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void setListShownNoAnimation(boolean shown) {
        setContentVisible(shown, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sets the field before startMetadataDownload and onSaveInstanceState read it.
        streamType = FilterStreamType.valueOf(getArguments().getString("stream_type"));

        Bundle args = new Bundle();
        args.putString("stream_type", streamType.name());
        getLoaderManager().initLoader(streamType.getCode() + STREAM_LOADER_ID, args, this);

        if (savedInstanceState != null) {
            // The key includes the type's code, matching the key written in onSaveInstanceState.
            listState = savedInstanceState.getParcelable("list_state" + streamType.getCode());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("list_state" + streamType.getCode(), getListView().onSaveInstanceState());
    }

    /**
     * Called by EventBus on the main thread; ends the refresh spinner, allows the next download
     * and reveals the list.
     */
    public void onEventMainThread(UpdateEvent event) {
        removeFooter();
        refreshLayout.setRefreshing(false);
        loading = false;
        setListShown(true);
    }

    private void removeFooter() {
        // Any exception, such as getListView failing when no view exists, is logged instead of
        // thrown.
        try {
            if (getListView().getFooterViewsCount() > 0) {
                getListView().removeFooterView(footerView);
            }
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example first visible 30 plus 10 visible gives 40, equal to a total of 40, so the
        // end is reached. The total includes the footer once it is added.
        int lastItem = firstVisibleItem + visibleItemCount;

        if (lastItem == totalItemCount) {
            if (lastScrollEnd != lastItem) {
                lastScrollEnd = lastItem;

                // Requests older posts only while the last post is not marked loaded and no
                // download is running; the footer is added the first time and made visible
                // afterwards.
                if (!SettingsManager.isLastPostLoaded(getActivity()) && !loading) {
                    if (getListView().getFooterViewsCount() == 0) {
                        getListView().addFooterView(footerView);
                    } else {
                        footerView.setVisibility(View.VISIBLE);
                    }

                    startMetadataDownload(lastPost, FillType.Old);
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Receives UpdateEvent only between onResume and onPause.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

}
