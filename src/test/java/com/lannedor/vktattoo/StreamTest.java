/*
 * Tests the stream from a fresh HomeActivity start against MongoDB. Posts are saved with ages
 * relative to NOW, the Latest page's recorded download is run by hand, and the resulting local
 * table feeds the Latest, Popular and Top pages. The static helpers are shared with
 * StreamPhotoTest: start records each controller so closeAll can tear it down after every test,
 * started drains the record of service starts, and run executes one start as an IntentService.
 * Because started consumes what it reads, each test keeps hold of the intents it will need later.
 */
package com.lannedor.vktattoo;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannedor.vktattoo.data.Like;
import com.lannedor.vktattoo.data.LoginType;
import com.lannedor.vktattoo.data.Post;
import com.lannedor.vktattoo.data.ReviewdType;
import com.lannedor.vktattoo.data.User;
import com.lannedor.vktattoo.services.StreamDownloadMetadataService;
import com.lannedor.vktattoo.ui.FilterStreamFragment;
import com.lannedor.vktattoo.ui.HomeActivity;
import com.lannedor.vktattoo.ui.LoginActivity;
import com.lannedor.vktattoo.ui.StreamFragment;
import com.lannedor.vktattoo.util.MorphiaHelper;
import com.lannedor.vktattoo.util.SettingsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mongodb.morphia.Datastore;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stream (drawer position 0) from the app's start: first download, pages, paging,
 * rows, likes and the count downloads, against the local MongoDB.
 */
public class StreamTest extends AppTest {
    /**
     * Fixed once when the class loads, so post ages, the expected relative times and the expected
     * refresh timestamp all use one clock.
     */
    static final long NOW = System.currentTimeMillis();
    /**
     * This list is shared by all tests and by StreamPhotoTest; closeAll empties it.
     */
    static final List<ActivityController<?>> ACTIVITIES = new ArrayList<ActivityController<?>>();

    @Before
    public void startOnStream() {
        SettingsManager.setNavigationPosition(RuntimeEnvironment.getApplication(), 0);
    }

    /** Ends the activities a test started, so that none of them stays on the event bus. */
    @After
    public void closeActivities() {
        closeAll();
    }

    static void closeAll() {
        for (ActivityController<?> controller : ACTIVITIES) {
            // Drives each activity through pause, stop and destroy in lifecycle order.
            controller.pause().stop().destroy();
        }
        ACTIVITIES.clear();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs the activity up to resumed, and its controller is kept so closeAll can end
        // it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        ACTIVITIES.add(controller);
        return controller.get();
    }

    static Datastore db() {
        return MorphiaHelper.getInstance().getDatastore();
    }

    /**
     * Saves straight to MongoDB a post aged ageMinutes: for example, 10 gives a timestamp of NOW
     * minus 600000 ms. The author id is "u-" plus the name, and both photos point at images on the
     * vk server.
     */
    static Post post(String author, long ageMinutes, ReviewdType type, int likes, int comments) {
        Post p = new Post();
        p.setPhotoUserName(author);
        p.setPhotoUserId("u-" + author);
        p.setPhotoUserPhoto(vk.getUrl() + "/photo/user1001.png");
        p.setPhotoUrl(vk.getUrl() + "/photo/hip1.png");
        p.setTimestamp(NOW - ageMinutes * 60000);
        p.setIsReviewed(type);
        p.setLikeCount(likes);
        p.setCommentCount(comments);
        db().save(p);
        return p;
    }

    static void signIn() {
        // The signed-in user has id "me" and name "Me", matching the Like owner and comment author
        // the tests look for.
        SettingsManager.saveUser(RuntimeEnvironment.getApplication(), new User("me", "Me", "t", LoginType.VK, "http://x/me.png"));
    }

    /** Takes the recorded service starts; returns those of the class (Object: all). */
    static List<Intent> started(Class<?> service) {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> out = new ArrayList<Intent>();
        Intent intent;
        // The record is drained completely, so starts of other classes are consumed too and lost
        // to later calls.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == Object.class || intent.getComponent().getClassName().equals(service.getName())) {
                out.add(intent);
            }
        }
        return out;
    }

    /** Runs a recorded service start the way the app's intent reaches the service. */
    @SuppressWarnings("unchecked")
    static void run(Intent intent) throws Exception {
        // The raw Class cast is needed because forName returns Class<?>. create followed by
        // handleIntent processes the intent on the test's own thread.
        Robolectric.buildIntentService((Class) Class.forName(intent.getComponent().getClassName()), intent).create().handleIntent();
    }

    static StreamFragment page(HomeActivity activity, String type) {
        // The pages are children of the FilterStreamFragment found by its class-name tag. The
        // method returns null while the requested page has not been created yet.
        Fragment stream = activity.getSupportFragmentManager().findFragmentByTag(FilterStreamFragment.class.getName());
        for (Fragment f : stream.getChildFragmentManager().getFragments()) {
            if (f instanceof StreamFragment && type.equals(f.getArguments().getString("stream_type"))) {
                return (StreamFragment) f;
            }
        }
        return null;
    }

    static String names(StreamFragment page) {
        CursorAdapter adapter = (CursorAdapter) page.getListAdapter();
        List<String> out = new ArrayList<String>();
        // A page without an adapter yet renders as "[]".
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            out.add(Post.fromCursor((Cursor) adapter.getItem(i)).getPhotoUserName());
        }
        return out.toString();
    }

    static int icon(TextView button) {
        // Index 0 is the left compound drawable, where the like and comment buttons show their
        // icon.
        return shadowOf(button.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    static void pull(View layout) {
        // A press at y 10, a move to y 2000 and a release form one long downward drag, which is
        // what starts the swipe-to-refresh.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 2000, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 2000, 0));
    }

    /** Starts the app, runs the Latest page's first download and returns that page once it shows rows. */
    static StreamFragment openLatest(List<Intent> others) throws Exception {
        HomeActivity activity = start(HomeActivity.class, null);
        List<Intent> all = new ArrayList<Intent>();
        // addAll returns true only when something new was taken. The drained starts accumulate in
        // all, so the wait ends once at least three starts have been seen in total.
        waitFor(() -> all.addAll(started(Object.class)) && all.size() >= 3);
        for (Intent i : all) {
            if ("Latest".equals(i.getStringExtra("stream_type"))) {
                // The first Latest download must fill with "All".
                assertEquals("All", i.getStringExtra("fill_type"));
                run(i);
            } else if (others != null) {
                others.add(i);
            }
        }
        StreamFragment latest = page(activity, "Latest");
        waitFor(() -> latest.getListView().getChildCount() > 0);
        return latest;
    }

    @Test
    public void firstOpenShowsApprovedPostsNewestFirstOnEachPage() throws Exception {
        post("A", 10, ReviewdType.Approve, 12, 3);
        post("B", 30, ReviewdType.Approve, 20, 2);
        post("C", 20 * 24 * 60, ReviewdType.Approve, 50, 9);
        post("D", 5, ReviewdType.Approve, 10, 1);
        post("M", 1, ReviewdType.Moderation, 30, 30);
        post("U", 2, ReviewdType.Unapprove, 30, 30);
        StreamFragment latest = openLatest(null);
        HomeActivity activity = (HomeActivity) latest.getActivity();
        // D (5 min), A (10), B (30) and C (20 days) are newest first. M and U are newer still but
        // are missing because they are not approved.
        assertEquals("[D, A, B, C]", names(latest));
        // Popular and Top select from the same local table: recent, more than 1 comment / 10 likes.
        // A page loads once it is shown.
        ViewPager pager = (ViewPager) activity.findViewById(R.id.filter_pager);
        pager.setCurrentItem(1);
        StreamFragment popular = page(activity, "Popular");
        waitFor(() -> popular.getListAdapter() != null);
        // A and B qualify; D has only 1 comment and 10 likes, and C is too old.
        assertEquals("[A, B]", names(popular));
        assertEquals("LATEST POPULAR TOP", pager.getAdapter().getPageTitle(0) + " "
                + pager.getAdapter().getPageTitle(1) + " " + pager.getAdapter().getPageTitle(2));
        pager.setCurrentItem(2);
        waitFor(() -> page(activity, "Top") != null && page(activity, "Top").getListAdapter() != null);
        // Top shows B, with 20 likes, before A, with 12.
        assertEquals("[B, A]", names(page(activity, "Top")));
    }

    static int localPosts() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Post.Db.CONTENT_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Runs the stream downloads that Latest starts, and scrolls
     * Latest to its end whenever none is waiting, until no page asks for more.
     */
    static void runDownloadsToTheEnd(StreamFragment latest, List<Intent> started) throws Exception {
        ListView list = latest.getListView();
        // The loop runs at most 20 rounds and ends early once a round leaves no download waiting.
        for (int round = 0; round < 20 && !started.isEmpty(); round++) {
            for (Intent i : started) {
                if (i.getComponent().getClassName().equals(StreamDownloadMetadataService.class.getName())) {
                    run(i);
                }
            }
            // A round is settled once the adapter shows as many rows as the local post table
            // holds.
            waitFor(() -> latest.getListAdapter().getCount() == localPosts());
            waitFor(() -> true);
            started = started(StreamDownloadMetadataService.class);
            if (started.isEmpty()) {
                // Scrolling to the last row is what asks for an older page when no download is
                // pending.
                list.setSelection(list.getCount() - 1);
                waitFor(() -> true);
                started = started(StreamDownloadMetadataService.class);
            }
        }
        assertTrue(started.isEmpty());
    }

    @Test
    public void refreshFetchesNewerAndScrollEndPagesOlderUntilNoneLeft() throws Exception {
        // 22 posts in the fifteen days, 3 older: p21 and p23 have comments for Popular, p2 and p23
        // likes for Top.
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < 25; i++) {
            // p0 to p21 are 10 + 60·i minutes old (p21 is 1270 minutes), while p22 to p24 are over
            // 20 days old. p2 and p23 get 15 likes, and p21 and p23 get 5 comments.
            post("p" + i, i < 22 ? 10 + i * 60 : 20 * 24 * 60 + i, ReviewdType.Approve,
                    i == 2 || i == 23 ? 15 : 0, i == 21 || i == 23 ? 5 : 0);
            all.append(i == 0 ? "[" : ", ").append("p").append(i);
        }
        List<Intent> neighbours = new ArrayList<Intent>();
        StreamFragment latest = openLatest(neighbours);
        HomeActivity activity = (HomeActivity) latest.getActivity();
        ListView list = latest.getListView();
        runDownloadsToTheEnd(latest, neighbours);
        // Latest ends up holding all 25 posts, the old ones included, in age order p0 to p24.
        assertEquals(all + "]", names(latest));
        assertTrue(SettingsManager.isLastPostLoaded(activity));
        ((ViewPager) activity.findViewById(R.id.filter_pager)).setCurrentItem(2);
        waitFor(() -> page(activity, "Top") != null && page(activity, "Top").getListAdapter() != null);
        runDownloadsToTheEnd(latest, started(StreamDownloadMetadataService.class));
        // Top shows only p2, because p23 has its likes but is too old.
        assertEquals("[p2]", names(page(activity, "Top")));

        post("fresh", 1, ReviewdType.Approve, 0, 0);
        list.setSelection(0);
        waitFor(() -> true);
        pull(latest.getView().findViewById(R.id.swipeRefresh));
        // The pull starts a download with fill_type "New", asking for posts newer than the newest
        // local one.
        Intent fresh = started(StreamDownloadMetadataService.class).get(0);
        assertEquals("New", fresh.getStringExtra("fill_type"));
        // The newest local post was p0, at 10 minutes old, so its timestamp is the bound.
        assertEquals(NOW - 10 * 60000, fresh.getLongExtra("timestamp", 0));
        run(fresh);
        waitFor(() -> latest.getListAdapter().getCount() == 26);
        // The fresh post, 1 minute old, lands above p0, bringing the count to 26.
        assertTrue(names(latest).startsWith("[fresh, p0,"));
        // the end was reached: a new end position brings neither footer nor request
        list.setSelection(25);
        waitFor(() -> true);
        assertEquals(0, list.getFooterViewsCount());
        assertTrue(started(StreamDownloadMetadataService.class).isEmpty());
        ((ViewPager) activity.findViewById(R.id.filter_pager)).setCurrentItem(1);
        // Popular shows only p21, because p23 has comments but is too old.
        waitFor(() -> "[p21]".equals(names(page(activity, "Popular"))));
    }

    @Test
    public void rowShowsPhotoAuthorTimeCountsAndIsLikeIcon() throws Exception {
        signIn();
        // Anna's post is liked by the signed-in "me" and has 7 likes and 4 comments, so her row
        // shows the activated like icon.
        Post liked = post("Anna", 10, ReviewdType.Approve, 7, 4);
        post("Ivan", 60, ReviewdType.Approve, 2, 0);
        db().save(new Like("me", liked.getId().toString()));
        ListView list = openLatest(null).getListView();
        View row = list.getChildAt(0);
        // The row's texts are the author, the relative age, the like count and the comment count.
        assertEquals("[Anna, 10 minutes ago, 7, 4]", HomeStartTest.texts(row).toString());
        assertEquals(R.drawable.ic_stream_like_activated, icon((TextView) row.findViewById(R.id.stream_like_button)));
        // Scrolling by one makes Ivan's row the first child, and his icon stays the default
        // because he has no Like.
        list.setSelection(1);
        waitFor(() -> HomeStartTest.texts(list.getChildAt(0)).contains("Ivan"));
        assertEquals(R.drawable.ic_stream_like_default, icon((TextView) list.getChildAt(0).findViewById(R.id.stream_like_button)));
        // the served 64-px photos replace the 48-px placeholder
        View first = list.getChildAt(0);
        waitFor(() -> ((ImageView) first.findViewById(R.id.stream_photo)).getDrawable().getIntrinsicWidth() == 64
                && ((ImageView) first.findViewById(R.id.stream_author_photo)).getDrawable().getIntrinsicWidth() == 64);
    }

    /** The post's likeCount in MongoDB, times 10, plus its Like documents. */
    static long likes(Post post) {
        // Packs two counts into one number, likeCount times 10 plus Like documents. For example, 4
        // likes and 1 document give 41, and 3 and 0 give 30.
        return db().get(Post.class, post.getId()).getLikeCount() * 10
                + db().createQuery(Like.class).field("postId").equal(post.getId().toString()).count();
    }

    static int localLikes() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Like.Db.CONTENT_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void likeSendsGuestToSignInAndSignedInLikeAndUnlikeReachBothStores() throws Exception {
        Post post = post("Anna", 10, ReviewdType.Approve, 3, 0);
        StreamFragment latest = openLatest(null);
        ListView list = latest.getListView();
        list.getChildAt(0).findViewById(R.id.stream_like_button).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(latest.getActivity()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(R.drawable.ic_stream_like_default, icon((TextView) list.getChildAt(0).findViewById(R.id.stream_like_button)));

        signIn();
        list.getChildAt(0).findViewById(R.id.stream_like_button).performClick();
        // Once signed in, a like raises the count from 3 to 4, adds one Like document and one
        // local row (41), and switches the icon to activated.
        waitFor(() -> likes(post) == 41 && localLikes() == 1
                && HomeStartTest.texts(list.getChildAt(0)).contains("4")
                && icon((TextView) list.getChildAt(0).findViewById(R.id.stream_like_button)) == R.drawable.ic_stream_like_activated);
        list.getChildAt(0).findViewById(R.id.stream_like_button).performClick();
        // Unliking restores the count to 3 with no Like documents (30) and removes the local row.
        waitFor(() -> likes(post) == 30 && localLikes() == 0
                && HomeStartTest.texts(list.getChildAt(0)).contains("3")
                && icon((TextView) list.getChildAt(0).findViewById(R.id.stream_like_button)) == R.drawable.ic_stream_like_default);
    }

    @Test
    public void countDownloadsFromStartAndRefreshUpdateLocalCounts() throws Exception {
        Post post = post("Anna", 10, ReviewdType.Approve, 1, 2);
        List<Intent> fromHome = new ArrayList<Intent>();
        StreamFragment latest = openLatest(fromHome);
        ListView list = latest.getListView();
        for (int round = 0; round < 2; round++) {
            // Round 0 sets 5 likes and 15 comments; round 1 sets 6 and 16, so each round's
            // rendering differs from the last.
            int likes = 5 + round;
            db().update(db().createQuery(Post.class).field("_id").equal(post.getId()),
                    db().createUpdateOperations(Post.class).set("likeCount", likes).set("commentCount", likes + 10));
            List<Intent> counts = fromHome;
            // The first round uses the starts recorded at app start; the second uses those
            // recorded by a pull-to-refresh.
            if (round == 1) {
                pull(latest.getView().findViewById(R.id.swipeRefresh));
                counts = started(Object.class);
            }
            int ran = 0;
            for (Intent i : counts) {
                // Matching by name part picks up each count download class, and exactly two must
                // run per round.
                if (i.getComponent().getClassName().contains("CountDownloadService")) {
                    run(i);
                    ran++;
                }
            }
            assertEquals(2, ran);
            // The row's text must end with the new like and comment counts written to MongoDB this
            // round.
            waitFor(() -> HomeStartTest.texts(list.getChildAt(0)).toString().endsWith(", " + likes + ", " + (likes + 10) + "]"));
        }
    }
}
