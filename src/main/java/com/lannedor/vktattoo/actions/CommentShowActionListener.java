package com.lannedor.vktattoo.actions;

import com.lannedor.vktattoo.data.Post;

/**
 * Called when the comments of a stream row's post should be shown; index is the row position.
 */
public interface CommentShowActionListener {
    /**
     * index counts rows of the stream list, starting at zero.
     */
    void onPostCommentRequested(Post post, int index);
}
