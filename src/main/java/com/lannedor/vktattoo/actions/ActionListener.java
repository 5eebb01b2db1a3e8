package com.lannedor.vktattoo.actions;

import com.lannedor.vktattoo.data.Comment;

/**
 * What the photo and stream screens ask of their host activity: comments, likes and favorites.
 */
public interface ActionListener {
    /**
     * A null comment means the user is not signed in and should be asked to log in.
     */
    void onCommentSelected(Comment comment);

    /**
     * liked is the state to store: true adds the user's like, false removes it.
     */
    void onLikeToggled(String postId, boolean liked);

    /**
     * favorite is the state to store for that photo URL.
     */
    void onFavoriteToggled(String photoUrl, boolean favorite);
}
