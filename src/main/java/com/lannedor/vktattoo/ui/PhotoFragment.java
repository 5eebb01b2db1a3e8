/*
 * Shows one post photo and, when no separate photo URL is given, a like, favorite and comment bar
 * with a sliding comment panel. newInstance stores the arguments, onViewCreated binds the views,
 * and onActivityCreated reads the arguments, loads the image and sets the bar's initial state.
 * Comments come from a CursorLoader over the local comment table, and DownloadCommentService
 * refreshes that table. Changes come back as EventBus events: UpdateEvent refreshes counts or
 * shows an error, and FullscreenEvent syncs the bar with the immersive system UI. The host
 * activity must implement ActionListener, which receives every like, favorite and comment action.
 */
package com.lannedor.vktattoo.ui;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.actions.ActionListener;
import com.lannedor.vktattoo.data.Comment;
import com.lannedor.vktattoo.data.Post;
import com.lannedor.vktattoo.events.FullscreenEvent;
import com.lannedor.vktattoo.events.UpdateEvent;
import com.lannedor.vktattoo.services.DownloadCommentService;
import com.lannedor.vktattoo.ui.adapter.CommentCursorAdapter;
import com.lannedor.vktattoo.util.DBHelper;
import com.lannedor.vktattoo.util.FragmentHelperUtil;
import com.lannedor.vktattoo.util.SettingsManager;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import timber.log.Timber;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {

    public static final String className = PhotoFragment.class.getName();
    /**
     * Set from the "post" argument in onActivityCreated; every action and query uses its id.
     */
    Post post;
    /**
     * When empty, the fragment is in post mode with the action bar and comments; when set, only
     * this image is shown and the bar is GONE.
     */
    String photoUrl;
    private int position;
    Button commentButton;
    SwipeRefreshLayout swipeRefresh;
    private ListView commentList;
    private EditText messageText;
    private ActionListener actionListener;
    private RelativeLayout actionLayout;

    Button likeButton;
    private ImageButton favoriteButton;
    private ViewGroup sceneRoot;
    private RelativeLayout frame;
    /**
     * Height in pixels that the comment panel slides down to close. It is computed once in
     * onActivityCreated and kept while it is non-zero.
     */
    private int slideDistance;

    /**
     * The state toggleCommentPanel flips: true while the panel is slid up into view.
     */
    private boolean commentsVisible;

    /**
     * The position is stored under the key "postion", and onActivityCreated reads it back under
     * that same spelling.
     */
    public static PhotoFragment newInstance(Post post, String photoUrl, int position, boolean showComments) {
        PhotoFragment f = new PhotoFragment();
        Bundle args = new Bundle();
        args.putParcelable("post", post);
        args.putInt("postion", position);
        args.putBoolean("show_comments", showComments);
        args.putString("photo_url", photoUrl);

        f.setArguments(args);
        return f;
    }

    /**
     * Picasso loads the URL asynchronously into the view. A null URL or view is only logged, and
     * nothing is shown.
     */
    private void loadPhoto(String url, ImageView photo) {
        if (photo != null && url != null) {
            Picasso.with(getActivity())
                    .load(url)
                    .into(photo);
        } else {
            Exception exception = new Exception("Photo/photoView is null");
            Timber.e(exception, className);
        }
    }

    /**
     * Flips commentsVisible between closed and open, changing translation, button backgrounds,
     * frame colour and button heights together. When isAnimated is false, the duration is 0, so
     * the initial state is applied at once.
     */
    private void toggleCommentPanel(boolean isAnimated) {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (commentsVisible) {
            // The one-value form animates from the current translation down to slideDistance,
            // which pushes the panel off-screen.
            ObjectAnimator.ofFloat(sceneRoot, "translationY", slideDistance).setDuration(isAnimated ? 100 : 0).start();
            favoriteButton.setBackgroundResource(R.drawable.button_plash_selector);
            commentButton.setBackgroundResource(R.drawable.button_plash_selector);
            likeButton.setBackgroundResource(R.drawable.button_plash_selector);
            frame.setBackgroundColor(Color.TRANSPARENT);
            // Closed buttons use comments_height; open ones use plash_height. Both branches must
            // change both buttons, or their heights drift apart.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) commentButton.getLayoutParams();
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.comments_height);
            commentButton.setLayoutParams(layoutParams);
            RelativeLayout.LayoutParams likeParams = (RelativeLayout.LayoutParams) likeButton.getLayoutParams();
            likeParams.height = getResources().getDimensionPixelSize(R.dimen.comments_height);
            likeButton.setLayoutParams(likeParams);
            commentsVisible = false;
        } else {
            // A user who is not logged in gets onCommentSelected(null) instead, and
            // commentsVisible is left unchanged.
            if (SettingsManager.getUserId(getActivity()) == null) {
                actionListener.onCommentSelected(null);
                return;
            }
            ObjectAnimator.ofFloat(sceneRoot, "translationY", slideDistance, 0).setDuration(isAnimated ? 100 : 0).start();
            favoriteButton.setBackgroundResource(R.drawable.button_selector);
            commentButton.setBackgroundResource(R.drawable.button_selector);
            likeButton.setBackgroundResource(R.drawable.button_selector);
            frame.setBackgroundColor(getResources().getColor(R.color.ab_background));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) commentButton.getLayoutParams();
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.plash_height);
            commentButton.setLayoutParams(layoutParams);
            RelativeLayout.LayoutParams likeParams = (RelativeLayout.LayoutParams) likeButton.getLayoutParams();
            likeParams.height = getResources().getDimensionPixelSize(R.dimen.plash_height);
            likeButton.setLayoutParams(likeParams);
            messageText.requestFocus();
            commentsVisible = true;
            // Each opening asks DownloadCommentService to refresh this post's comments, and the
            // loader picks up the new rows.
            getActivity().startService(DownloadCommentService.createIntent(getActivity(), post));
        }
    }

    /**
     * Runs only in post mode. It hides the bar while HIDE_NAVIGATION is set, so the bar follows
     * the immersive state that onPhotoTap toggles.
     */
    private void updateActionLayout() {
        if (TextUtils.isEmpty(photoUrl)) {
            // The system UI counts as shown while HIDE_NAVIGATION is not set; onPhotoTap reads it
            // the same way, so the two must stay consistent.
            boolean systemUiShown = (getActivity().getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
            if (!systemUiShown) {
                actionLayout.setVisibility(View.INVISIBLE);
            } else {
                actionLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the immersive flags together with HIDE_NAVIGATION and FULLSCREEN; the set
     * HIDE_NAVIGATION bit is what marks the UI as hidden.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    final void hideSystemUi() {
        View v = this.getActivity().getWindow().getDecorView();
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    final void showSystemUi() {
        View v = this.getActivity().getWindow().getDecorView();
        // Keeping only IMMERSIVE_STICKY clears HIDE_NAVIGATION, so later checks read the system UI
        // as shown.
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * The first load creates the adapter; later loads swap in the new cursor.
     */
    public void swapComments(Loader<Cursor> loader, Cursor comments) {
        CommentCursorAdapter adapter = (CommentCursorAdapter) commentList.getAdapter();
        if (adapter == null) {
            commentList.setAdapter(new CommentCursorAdapter(getActivity(), comments));
        } else {
            adapter.swapCursor(comments);
        }
    }


    public void onClickIgnored(View view) {
    }

    /**
     * Closes the panel with animation only in post mode while it is open, and returns whether it
     * did so.
     */
    public boolean collapseComments() {
        boolean isCollapsed = false;
        if (TextUtils.isEmpty(photoUrl) && commentsVisible) {
            toggleCommentPanel(true);
            isCollapsed = true;
        }
        return isCollapsed;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        post = getArguments().getParcelable("post");
        position = getArguments().getInt("postion");
        // Stored inverted because toggleCommentPanel(false) at the end flips it. For example,
        // show_comments true gives false here, and the toggle then opens the panel.
        commentsVisible = !getArguments().getBoolean("show_comments");
        photoUrl = getArguments().getString("photo_url");
        final PhotoView photoView = (PhotoView) getView().findViewById(R.id.photo);
        photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                // Below KitKat, immersive mode is not used, so a tap opens the image in
                // FullscreenImageActivity instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    getActivity().startActivity(FullscreenImageActivity.createIntent(getActivity(), photoUrl == null ? post.getPhotoUrl() : photoUrl));
                } else {
                    boolean systemUiShown = (getActivity().getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
                    if (systemUiShown) {
                        hideSystemUi();
                    } else {
                        showSystemUi();
                    }

                    // Every registered PhotoFragment receives this event on the main thread and
                    // re-runs updateActionLayout.
                    EventBus.getDefault().post(new FullscreenEvent());
                }
            }
        });
        FragmentHelperUtil.showLoading(this);
        // Falls back to the post's own photo when no separate URL was passed.
        loadPhoto(photoUrl == null ? post.getPhotoUrl() : photoUrl, photoView);

        if (TextUtils.isEmpty(photoUrl)) {
            // The panel travels the screen height minus the action bar, the window title (when
            // those attributes resolve) and the plash strip. For example, 1920 − 168 − 150 = 1602
            // when windowTitleSize does not resolve. The same TypedValue is reused for both
            // lookups.
            if (slideDistance == 0) {
                slideDistance = getResources().getDisplayMetrics().heightPixels;
                TypedValue tv = new TypedValue();
                if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                    slideDistance -= TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                }
                if (getActivity().getTheme().resolveAttribute(android.R.attr.windowTitleSize, tv, true)) {
                    slideDistance -= TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                }
                slideDistance -= getResources().getDimensionPixelOffset(R.dimen.plash_height);
            }
            // Uses position as the loader id; onDestroy destroys the same id under the same
            // post-mode condition.
            getLoaderManager().initLoader(position, null, this);
            actionLayout.setVisibility(View.VISIBLE);
            commentButton.setText(post.getCommentCount() + "");
            likeButton.setText(post.getLikeCount() + "");
            boolean isLiked = DBHelper.isPostLiked(getActivity(), post);
            boolean isFavorited = DBHelper.isFavorite(getActivity(), post.getPhotoUrl());
            favoriteButton.setActivated(isFavorited);
            likeButton.setCompoundDrawablesWithIntrinsicBounds(isLiked ? R.drawable.ic_stream_like_activated : R.drawable.ic_stream_like_default, 0, 0, 0);
            // The tag holds the current liked state as a Boolean, and onClick reads it to decide
            // the toggle direction.
            likeButton.setTag(isLiked);
            commentButton.setCompoundDrawablesWithIntrinsicBounds(post.isCommented() ? R.drawable.ic_stream_comment_activated : R.drawable.ic_stream_comment_default, 0, 0, 0);
            toggleCommentPanel(false);
        } else {
            actionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The cast makes an ActionListener host a precondition; any other activity fails at attach
     * time.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            actionListener = (ActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.commentButton) {
            toggleCommentPanel(true);
        } else if (view.getId() == R.id.btn_send_message) {
            // Empty text is ignored. Otherwise, a Comment is built from the stored user settings
            // and handed to the listener.
            if (!TextUtils.isEmpty(messageText.getText().toString())) {
                Comment comment = new Comment();
                comment.setText(messageText.getText().toString());
                comment.setUserId(SettingsManager.getUserId(getActivity()));
                comment.setUserName(SettingsManager.getName(getActivity()));
                comment.setUserPhoto(SettingsManager.getUserPhoto(getActivity()));
                comment.setTimestamp(System.currentTimeMillis());
                comment.setPostId(post.getId().toString());
                // The spinner keeps running until an UpdateEvent arrives and stops it.
                swipeRefresh.setRefreshing(true);
                actionListener.onCommentSelected(comment);
                messageText.setText(null);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(messageText.getWindowToken(), 0);
            }
        } else if (view.getId() == R.id.likeButton) {
            boolean isLiked = true;
            Button button = (Button) view;
            // A null tag counts as not liked, so the first tap likes. A tag of true makes this tap
            // unlike.
            if (button.getTag() != null && (Boolean) button.getTag()) {
                isLiked = false;
            }

            // The icon and tag change only for a logged-in user, but the listener is told in every
            // case.
            if (SettingsManager.getUserId(getActivity()) != null) {
                button.setTag(isLiked);
                button.setCompoundDrawablesWithIntrinsicBounds(isLiked ? R.drawable.ic_stream_like_activated : R.drawable.ic_stream_like_default, 0, 0, 0);
            }
            actionListener.onLikeToggled(post.getId().toString(), isLiked);
        } else if (view.getId() == R.id.favoriteButton) {
            // The button's activated state is the only store of the favorite flag here; the tap
            // inverts it and reports the new value.
            boolean isFavorite = !favoriteButton.isActivated();
            favoriteButton.setActivated(isFavorite);
            actionListener.onFavoriteToggled(post.getPhotoUrl(), isFavorite);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Selects this post's comments, newest first.
        return new CursorLoader(getActivity(), Comment.Db.CONTENT_URI, null, "postId = ?", new String[]{post.getId() + ""}, "timestamp DESC");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (TextUtils.isEmpty(photoUrl)) {
            getLoaderManager().destroyLoader(position);
        }
    }

    /**
     * EventBus calls onEvent on the posting thread, so the UI work is moved to the UI thread with
     * runOnUiThread. A non-empty message means an error and shows an alert.
     */
    public void onEvent(final UpdateEvent event) {
        if (!TextUtils.isEmpty(event.getMessage())) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                    Crouton.makeText(getActivity(), event.getMessage(), Style.ALERT).show();
                }
            });
        } else {
            // Re-reads the post by its mongoId so the counts and icons reflect the stored values;
            // the query runs on the posting thread before the UI update.
            Cursor cursor = getActivity().getContentResolver().query(Post.Db.CONTENT_URI, null, "mongoId = ?", new String[]{post.getId().toString()}, null);
            cursor.moveToFirst();
            final Post updatedPost = Post.fromCursor(cursor);
            cursor.close();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                    commentButton.setText(updatedPost.getCommentCount() + "");
                    likeButton.setText(updatedPost.getLikeCount() + "");
                    boolean isLiked = DBHelper.isPostLiked(getActivity(), updatedPost);
                    likeButton.setCompoundDrawablesWithIntrinsicBounds(isLiked ? R.drawable.ic_stream_like_activated : R.drawable.ic_stream_like_default, 0, 0, 0);
                    commentButton.setCompoundDrawablesWithIntrinsicBounds(updatedPost.isCommented() ? R.drawable.ic_stream_comment_activated : R.drawable.ic_stream_comment_default, 0, 0, 0);
                }
            });


        }
    }

    /**
     * Delivered on the main thread, so updateActionLayout can touch views directly.
     */
    public void onEventMainThread(FullscreenEvent event) {
        updateActionLayout();
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        swapComments(loader, (Cursor) o);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the old cursor so the adapter does not keep using it after a reset.
        CommentCursorAdapter adapter = (CommentCursorAdapter) commentList.getAdapter();
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);

    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts only between onResume and onPause; updateActionLayout then catches up
        // on any immersive change made while paused.
        EventBus.getDefault().register(this);
        updateActionLayout();

    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        actionLayout = (RelativeLayout) v.findViewById(R.id.actionLayout);
        commentButton = (Button) v.findViewById(R.id.commentButton);
        commentButton.setOnClickListener(this);
        ImageButton sendMessageButton = (ImageButton) v.findViewById(R.id.btn_send_message);
        sendMessageButton.setOnClickListener(this);
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefresh);
        commentList = (ListView) v.findViewById(android.R.id.list);
        messageText = (EditText) v.findViewById(R.id.message_text);
        swipeRefresh.setColorScheme(
                android.R.color.holo_blue_dark, android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark, android.R.color.holo_red_dark);
        // A pull-to-refresh re-downloads the comments; the spinner stops on the next UpdateEvent.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(true);
                getActivity().startService(DownloadCommentService.createIntent(getActivity(), post));
            }
        });
        likeButton = (Button) v.findViewById(R.id.likeButton);
        likeButton.setOnClickListener(this);
        favoriteButton = (ImageButton) v.findViewById(R.id.favoriteButton);
        favoriteButton.setOnClickListener(this);
        frame = (RelativeLayout) v.findViewById(R.id.frame);
        sceneRoot = (ViewGroup) v.findViewById(R.id.sceneRoot);
    }
}
