/*
 * Exercises StreamPhotoActivity reached from the Latest stream page, reusing StreamTest's helpers
 * for saving posts, starting activities, and collecting and running recorded service starts. One
 * test follows a row tap to the photo, then the author bar on to MasterProfileActivity. The others
 * open comments through the row's comment button, which sends a guest to LoginActivity first. They
 * then run DownloadCommentService and AddCommentService by hand and check MongoDB, the list and
 * the count. Because each service start is taken from started and executed with run, the test
 * decides when MongoDB is read or written.
 */
package com.lannedor.vktattoo;

import android.app.Application;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannedor.vktattoo.data.Comment;
import com.lannedor.vktattoo.data.Post;
import com.lannedor.vktattoo.data.ReviewdType;
import com.lannedor.vktattoo.data.User;
import com.lannedor.vktattoo.services.AddCommentService;
import com.lannedor.vktattoo.services.DownloadCommentService;
import com.lannedor.vktattoo.ui.LoginActivity;
import com.lannedor.vktattoo.ui.MasterProfileActivity;
import com.lannedor.vktattoo.ui.StreamFragment;
import com.lannedor.vktattoo.ui.StreamPhotoActivity;
import com.lannedor.vktattoo.util.SettingsManager;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static com.lannedor.vktattoo.HomeStartTest.texts;
import static com.lannedor.vktattoo.StreamTest.db;
import static com.lannedor.vktattoo.StreamTest.icon;
import static com.lannedor.vktattoo.StreamTest.post;
import static com.lannedor.vktattoo.StreamTest.run;
import static com.lannedor.vktattoo.StreamTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A stream post's photo page: the author bar and the comments, from the stream's rows.
 */
public class StreamPhotoTest extends AppTest {

    @Before
    public void startOnStream() {
        // Navigation position 0 makes HomeActivity open on the stream, which openLatest expects.
        SettingsManager.setNavigationPosition(RuntimeEnvironment.getApplication(), 0);
    }

    @After
    public void closeActivities() {
        // Ends every activity StreamTest.start recorded here, so none carries into the next test.
        StreamTest.closeAll();
    }

    @Test
    public void tappingPostOpensPhotoWhoseAuthorBarOpensProfile() throws Exception {
        post("Anna", 10, ReviewdType.Approve, 0, 0);
        ListView list = StreamTest.openLatest(null).getListView();
        // Clicks the first row with its own item id, as a real tap would.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // The list's context is the host HomeActivity, whose shadow holds the activity start the
        // tap recorded.
        Intent intent = shadowOf((android.app.Activity) list.getContext()).getNextStartedActivity();
        assertEquals(StreamPhotoActivity.class.getName(), intent.getComponent().getClassName());
        StreamPhotoActivity photo = StreamTest.start(StreamPhotoActivity.class, intent);
        View bar = photo.getActionBar().getCustomView();
        // The author bar shows the post's author name and its relative age, 10 minutes.
        assertEquals("[Anna, 10 minutes ago]", texts(bar).toString());
        // The click is made only after the served 64-px author photo has replaced the placeholder.
        waitFor(() -> ((ImageView) bar.findViewById(R.id.author_photo)).getDrawable().getIntrinsicWidth() == 64);
        bar.performClick();
        Intent profile = shadowOf(photo).getNextStartedActivity();
        assertEquals(MasterProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile receives the author as a User whose id is "u-" plus the name, as
        // StreamTest.post sets it.
        assertEquals("u-Anna", ((User) profile.getParcelableExtra("user")).getUserId());
    }

    /** Opens the post's comments from its row's comment button, as a signed-in user. */
    static StreamPhotoActivity openComments() throws Exception {
        StreamFragment latest = StreamTest.openLatest(null);
        // The same button is clicked twice: as a guest it starts LoginActivity, and after signIn
        // it opens the photo page.
        View commentButton = latest.getListView().getChildAt(0).findViewById(R.id.stream_comment_button);
        commentButton.performClick();
        Intent login = shadowOf(latest.getActivity()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Saving a user through SettingsManager counts as signed in, so the second click is not
        // redirected.
        StreamTest.signIn();
        commentButton.performClick();
        Intent intent = shadowOf(latest.getActivity()).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("show_comments", false));
        return StreamTest.start(StreamPhotoActivity.class, intent);
    }

    /**
     * Types the text into the message field and presses send; an empty string tests the
     * empty-input guard.
     */
    static void send(StreamPhotoActivity photo, String text) {
        ((EditText) photo.findViewById(R.id.message_text)).setText(text);
        photo.findViewById(R.id.btn_send_message).performClick();
    }

    @Test
    public void commentsLoadFromMongoAndSentCommentIsStoredCountedAndShown() throws Exception {
        // The post's comment count of 1 matches the one comment saved below.
        Post post = post("Anna", 10, ReviewdType.Approve, 0, 1);
        Comment old = new Comment();
        old.setPostId(post.getId().toString());
        old.setUserName("Ivan");
        old.setText("Nice");
        // The old comment is five minutes old, so a newly sent comment sorts before it.
        old.setTimestamp(StreamTest.NOW - 5 * 60000);
        db().save(old);
        StreamPhotoActivity photo = openComments();
        // The first DownloadCommentService start, recorded when the page opened, fills the list
        // from MongoDB.
        run(started(DownloadCommentService.class).get(0));
        ListView comments = (ListView) photo.findViewById(android.R.id.list);
        waitFor(() -> comments.getChildCount() == 1 && texts(comments).contains("Nice"));

        send(photo, "");
        // An empty message starts no AddCommentService.
        assertTrue(started(AddCommentService.class).isEmpty());
        send(photo, "Great work");
        // Running the add raises the post's commentCount from 1 to 2 and stores the comment under
        // the signed-in name "Me".
        run(started(AddCommentService.class).get(0));
        assertEquals(2, db().get(Post.class, post.getId()).getCommentCount());
        assertEquals(1, db().createQuery(Comment.class).field("text").equal("Great work").field("userName").equal("Me").count());
        // A second download, started after the add, brings the new comment. It then shows first,
        // and the comment button turns activated with count 2.
        run(started(DownloadCommentService.class).get(0));
        TextView commentButton = (TextView) photo.findViewById(R.id.commentButton);
        waitFor(() -> comments.getChildCount() == 2 && texts(comments.getChildAt(0)).contains("Great work")
                && "2".equals(commentButton.getText().toString()));
        assertEquals(R.drawable.ic_stream_comment_activated, icon(commentButton));
    }

    @Test
    public void sendingWithMongoUnreachableStopsSpinnerAndTellsOfInternetProblem() throws Exception {
        post("Anna", 10, ReviewdType.Approve, 0, 0);
        StreamPhotoActivity photo = openComments();
        Application app = RuntimeEnvironment.getApplication();
        // Port 1 with a 300 ms server-selection timeout makes the add fail quickly instead of
        // hanging the test.
        SettingsManager.setDbUrl(app, "mongodb://127.0.0.1:1/vktattoo?serverSelectionTimeoutMS=300");
        send(photo, "Hello");
        SwipeRefreshLayout spinner = (SwipeRefreshLayout) photo.findViewById(R.id.swipeRefresh);
        // The spinner starts as soon as send is pressed, before the service has run.
        assertTrue(spinner.isRefreshing());
        run(started(AddCommentService.class).get(0));
        // After the failed add, the spinner must stop, and the internet_problem text must appear
        // somewhere in the window.
        waitFor(() -> !spinner.isRefreshing()
                && texts(photo.getWindow().getDecorView()).contains(app.getString(R.string.internet_problem)));
    }
}
