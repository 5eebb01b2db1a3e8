/*
 * Signs the user in through Facebook, Twitter, VK or Instagram and then finishes with a result for
 * the caller. Facebook and Twitter go through Parse login callbacks, while VK and Instagram run
 * separate activities whose results arrive in onActivityResult under request codes 0 and 1. Each
 * successful path builds a User and saves it with SettingsManager. All paths except Instagram then
 * fetch the photo in loadUserPhoto, and every successful path ends in insertUser and
 * joinGroupIfNeeded. joinGroupIfNeeded may show a dialog asking to join the group, and the
 * activity finishes when that dialog closes, when the join reports back or when the like
 * broadcasts arrive.
 */
package com.lannedor.vktattoo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.facebook.widget.LikeView;
import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.data.LoginType;
import com.lannedor.vktattoo.data.User;
import com.lannedor.vktattoo.services.InsertUserService;
import com.lannedor.vktattoo.util.JoinToGroup;
import com.lannedor.vktattoo.util.NeedToJoinToGroup;
import com.lannedor.vktattoo.util.SettingsManager;
import com.lannedor.vktattoo.util.UserPhotoUtils;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;

import java.util.Arrays;

import timber.log.Timber;

public class LoginActivity extends Activity implements View.OnClickListener {
    private ImageView background;
    /**
     * Signed-in user built by whichever login path ran last; loadUserPhoto's callback dereferences
     * it, so it must be assigned before loadUserPhoto is called.
     */
    User user;
    /**
     * Set only when the Facebook join dialog registers likeReceiver, so onDestroy unregisters only
     * in that case.
     */
    LocalBroadcastManager localBroadcastManager;


    /**
     * Parse Twitter login result. A ParseException is only logged; whether login goes on depends
     * solely on the user being non-null.
     */
    private LogInCallback twitterCallback = new LogInCallback() {
        @Override
        public void done(ParseUser user, ParseException exception) {
            if (exception != null) {
                Timber.e(exception, "LogInCallback error");
            }

            if (user == null) {
                Timber.d("twitter callback; user is null");
            } else {
                // Id and screen name come from the Twitter session that ParseTwitterUtils holds
                // after login, not from the ParseUser.
                String twitterId = ParseTwitterUtils.getTwitter().getUserId();
                if (!ParseTwitterUtils.isLinked(user)) {
                    ParseTwitterUtils.link(user, LoginActivity.this);
                }

                // The Parse session token is stored as the access token, and the photo is left
                // null for loadUserPhoto to fill in.
                LoginActivity.this.user =
                        new User(twitterId, ParseTwitterUtils.getTwitter().getScreenName(),
                                user.getSessionToken(), LoginType.Twitter, null);
                SettingsManager.saveUser(LoginActivity.this, LoginActivity.this.user);

                loadUserPhoto();
            }
        }
    };

    /**
     * Parse Facebook login result; like the Twitter callback, it logs an exception but acts only
     * on whether the user is null.
     */
    private LogInCallback facebookCallback = new LogInCallback() {
        @Override
        public void done(ParseUser user, ParseException exception) {
            if (exception != null) {
                Timber.e(exception, "LogInCallback error");
            }

            if (user == null) {
                Timber.d("facebook callback; user is null");
            } else {
                if (!ParseFacebookUtils.isLinked(user)) {
                    ParseFacebookUtils.link(user, LoginActivity.this);
                }

                // Captured before the asynchronous request, because the Graph callback runs later
                // and still needs the Parse session token for the User.
                final String accessToken = user.getSessionToken();
                // The Graph me-request supplies the Facebook id, name and email, and the User is
                // built only when it returns, so loadUserPhoto runs after this asynchronous step
                // rather than straight after login.
                Request request = Request.newMeRequest(ParseFacebookUtils.getSession(), new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser graphUser, Response response) {
                        if (graphUser != null) {
                            String facebookId = graphUser.getId();
                            Timber.d("makeMeRequest onComplete facebookId=" + facebookId);

                            LoginActivity.this.user =
                                    new User(facebookId, graphUser.getName(),
                                            accessToken, LoginType.Facebook, null);
                            SettingsManager.saveUser(LoginActivity.this, LoginActivity.this.user);
                            // Email is read as a raw Graph property; onClick asks for the email
                            // permission at login so that it can be present.
                            SettingsManager.setEmail(LoginActivity.this, (String) graphUser.getProperty("email"));
                            loadUserPhoto();
                        } else if (response.getError() != null) {
                            Timber.e(response.getError().getErrorMessage());
                        }
                    }
                });
                request.executeAsync();
                Timber.d("makeMeRequest started");
            }
        }
    };

    /**
     * The message extra is a string resource id that onCreate shows in the header, with
     * upload_photo_title as the default when it is absent.
     */
    public static Intent createIntent(Context context, int message) {
        return new Intent(context, LoginActivity.class).putExtra("message", message);
    }

    /**
     * Fetches the photo asynchronously; only once it arrives is the user completed and handed on,
     * so on these paths insertUser and joinGroupIfNeeded never run before the photo URL is known.
     */
    final void loadUserPhoto() {
        UserPhotoUtils.fetchUserPhoto(this, new UserPhotoUtils.Callback() {
            @Override
            public void onPhotoLoaded(String photoUrl) {
                SettingsManager.setUserPhoto(LoginActivity.this, photoUrl);
                LoginActivity.this.user.setPhoto(photoUrl);
                // The name is reread from SettingsManager rather than taken from the User, which
                // for VK was built with a null name.
                LoginActivity.this.user.setName(SettingsManager.getName(LoginActivity.this));
                insertUser(LoginActivity.this.user);
                joinGroupIfNeeded(LoginActivity.this.user);
            }
        });
    }

    /**
     * Asks NeedToJoinToGroup whether this login type needs a join prompt. If not, the activity
     * finishes at once with RESULT_OK; otherwise a dialog is chosen by login type, and the
     * activity finishes when it closes or when the join or like flow reports back.
     */
    final void joinGroupIfNeeded(final User user) {
        NeedToJoinToGroup.checkNeedToJoin(LoginActivity.this, new NeedToJoinToGroup.Callback() {
            @Override
            public void onResult(boolean need) {
                if (need) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this).setCancelable(true);
                    // Facebook gets an embedded like button instead of a Yes button, so the only
                    // ways out are the like broadcasts or dismissing the dialog.
                    if (user.getType() == LoginType.Facebook) {
                        View likeLayout = View.inflate(LoginActivity.this, R.layout.facebook_like, null);
                        // The Facebook SDK is initialised here, before the LikeView from the
                        // inflated layout is configured.
                        Settings.sdkInitialize(LoginActivity.this);
                        LikeView likeView = (LikeView) likeLayout.findViewById(R.id.like_view);
                        likeView.setObjectId("tattoocatalog");
                        TextView messageView = (TextView) likeLayout.findViewById(R.id.message);
                        messageView.setText(R.string.join_fb_message);
                        builder.setView(likeLayout);
                        builder.setTitle(R.string.join_fb_title);

                        // These LikeView broadcast actions drive likeReceiver, which closes the
                        // screen on the second one it receives.
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("com.facebook.sdk.LikeActionController.UPDATED");
                        filter.addAction("com.facebook.sdk.LikeActionController.DID_ERROR");
                        filter.addAction("com.facebook.sdk.LikeActionController.DID_RESET");

                        // Kept in the field so onDestroy can unregister the receiver.
                        localBroadcastManager = LocalBroadcastManager.getInstance(LoginActivity.this);
                        localBroadcastManager.registerReceiver(likeReceiver, filter);
                    } else {
                        if (user.getType() == LoginType.VK) {
                            builder.setTitle(R.string.join_vk_title);
                            builder.setMessage(R.string.join_vk_message);
                        } else if (user.getType() == LoginType.Twitter) {
                            builder.setTitle(R.string.join_twitter_title);
                            builder.setMessage(R.string.join_twitter_message);
                        } else {
                            builder.setTitle(R.string.join_instagram_title);
                            builder.setMessage(R.string.join_instagram_message);
                        }
                        // The Yes button starts the join for the user's login type; the success
                        // callback finishes with RESULT_OK and the error callback finishes with
                        // RESULT_CANCELED.
                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (DialogInterface.BUTTON_POSITIVE == which) {
                                    JoinToGroup.joinGroup(LoginActivity.this, new JoinToGroup.Callback() {
                                        @Override
                                        public void onJoined() {
                                            setResult(RESULT_OK);
                                            finish();
                                        }

                                        @Override
                                        public void onError(String error) {
                                            setResult(RESULT_CANCELED);
                                            finish();
                                        }
                                    }, user.getType());
                                }
                            }
                        });
                    }

                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // Because the dialog is cancelable, dismissal also covers Back or an outside
                    // touch, and each dismissal reports RESULT_OK and finishes.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }, user.getType());
    }

    /**
     * Starts InsertUserService with the user; the activity does not wait for it to complete.
     */
    final void insertUser(User user) {
        startService(InsertUserService.createIntent(this, user));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 0 is the VK request started in onClick, and code 1 below is the Instagram one.
        if (requestCode == 0) {
            // VK login
            if (resultCode == RESULT_OK) {
                String accessToken = data.getStringExtra("token");
                // A missing user_id yields 0, which becomes the string "0"; the name stays null
                // until loadUserPhoto copies it from SettingsManager.
                long userId = data.getLongExtra("user_id", 0);

                user = new User("" + userId, null, accessToken, LoginType.VK, null);
                SettingsManager.saveUser(this, user);

                loadUserPhoto();
            } else {
                //Canceled.
                Timber.d("Uh oh. The user cancelled");
            }
        } else if (requestCode == 64207) {
            // Facebook like dialog
            if (resultCode == RESULT_OK) {
                // Only an OK result is passed to LikeView, but either way the screen then finishes
                // with RESULT_OK.
                LikeView.handleOnActivityResult(this, requestCode, resultCode, data);
            } else {
                //Canceled.
                Timber.d("Uh oh. The user cancelled");
            }
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == 1) {
            // Instagram login
            if (resultCode == RESULT_OK && data != null && data.hasExtra(User.class.getName())) {
                user = data.getParcelableExtra(User.class.getName());
                SettingsManager.saveUser(this, user);

                insertUser(user);
                joinGroupIfNeeded(user);
            } else {
                //Canceled.
                Timber.d("Uh oh. The user cancelled");
            }
        } else {
            // Any other request code is also passed to ParseFacebookUtils, so that a Facebook
            // login started in onClick can complete and reach facebookCallback; failures are only
            // logged.
            super.onActivityResult(requestCode, resultCode, data);
            try {
                ParseFacebookUtils.finishAuthentication(requestCode, resultCode, data);
            } catch (Exception e) {
                Timber.e(e.getMessage());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_facebook:
                try {
                    // Asks for the email permission that facebookCallback later reads; exceptions
                    // thrown while starting the login are only logged.
                    ParseFacebookUtils.logIn(Arrays.asList("email"), LoginActivity.this, facebookCallback);
                } catch (Exception e) {
                    Timber.e(e, "facebook login error");
                }
                break;
            case R.id.login_twitter:
                ParseTwitterUtils.logIn(LoginActivity.this, twitterCallback);
                break;
            case R.id.login_instagram:
                Timber.d("login instagram");
                // Request codes 1 and 0 here select the Instagram and VK branches of
                // onActivityResult.
                startActivityForResult(new Intent(this, ASNEHelperActivity.class), 1);
                break;
            case R.id.login_vk:
                Timber.d("login vk");
                startActivityForResult(new Intent(this, VkLoginActivity.class), 0);
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in);

        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // All four login buttons share this activity as their click listener, and onClick
        // dispatches on the view id.
        for (int viewId : new int[]{
                R.id.login_facebook,
                R.id.login_twitter,
                R.id.login_vk,
                R.id.login_instagram
        }) {
            ((ImageButton) findViewById(viewId)).setOnClickListener(this);
        }

        Typeface robotoSlab = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Light.ttf");
        // The header text comes from the caller's message extra, which createIntent sets.
        int messageResource = getIntent().getIntExtra("message", R.string.upload_photo_title);
        ((TextView) findViewById(R.id.sign_upload)).setTypeface(robotoSlab);
        ((TextView) findViewById(R.id.sign_upload)).setText(messageResource);
        ((TextView) findViewById(R.id.sign_sign)).setTypeface(robotoSlab);
        Button later = (Button) findViewById(R.id.sign_later);
        later.setTypeface(robotoSlab);
        // Later finishes without setting a result, so the caller receives RESULT_CANCELED.
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        background = (ImageView) findViewById(R.id.sign_background);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null unless the Facebook join dialog was shown, because only then was likeReceiver
        // registered.
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(likeReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The action bar Up arrow behaves like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Returns to true after the screen closes, so any later Facebook dialog again ignores its
     * first broadcast.
     */
    boolean likeUpdatePending = true;
    // The first like broadcast is skipped; the next one closes the screen.
    BroadcastReceiver likeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (likeUpdatePending) {
                likeUpdatePending = false;
            } else {
                likeUpdatePending = true;
                LoginActivity.this.setResult(RESULT_OK);
                finish();
            }
        }
    };
}
