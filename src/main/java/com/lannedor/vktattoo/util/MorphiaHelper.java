package com.lannedor.vktattoo.util;

import android.content.Context;
import android.text.TextUtils;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.data.Comment;
import com.lannedor.vktattoo.data.Like;
import com.lannedor.vktattoo.data.Post;
import com.lannedor.vktattoo.data.User;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.Morphia;

import timber.log.Timber;

/**
 * One Morphia datastore for the app, mapped for Post, User, Comment and Like. Its URL is the
 * stored setting (SettingsManager.getDbUrl), else the R.string.db_url default. The datastore is
 * made on first use and made again when the URL changes.
 */
public class MorphiaHelper {
    private static MorphiaHelper instance;

    private Context context;
    private String datastoreUrl;
    private MongoClient client;
    private Datastore datastore;

    private MorphiaHelper() {
    }

    /**
     * Created lazily; synchronized so concurrent first calls share one instance.
     */
    public static synchronized MorphiaHelper getInstance() {
        if (instance == null) {
            instance = new MorphiaHelper();
        }
        return instance;
    }

    /**
     * Keeps the application context so the stored setting is read on each use.
     */
    public synchronized void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * init must have run first, since the setting is read through the kept context. The URL is
     * re-read on every call, so a changed setting takes effect on the next call, not at once.
     */
    public synchronized Datastore getDatastore() {
        String stored = SettingsManager.getDbUrl(context);
        // A null or empty stored URL falls back to the resource default.
        String current = TextUtils.isEmpty(stored) ? context.getString(R.string.db_url) : stored;
        if (datastore == null || !current.equals(datastoreUrl)) {
            if (client != null) {
                // The previous connection is closed before the new one is made. A Datastore handed
                // out earlier stays tied to that closed client.
                client.close();
            }
            MongoClientURI uri = new MongoClientURI(current);
            client = new MongoClient(uri);
            Morphia morphia = new Morphia();
            morphia.map(Post.class, User.class, Comment.class, Like.class);
            datastore = morphia.createDatastore(client, uri.getDatabase());
            // Recorded only after the datastore is built, so if building fails the URL still
            // differs and the next call retries.
            datastoreUrl = current;
            Timber.d("Datastore on %s, database %s", uri.getHosts(), uri.getDatabase());
        }
        return datastore;
    }
}
