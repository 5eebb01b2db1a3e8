package com.lannedor.vktattoo.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.data.Comment;
import com.lannedor.vktattoo.ui.widget.RoundedTransformation;
import com.lannedor.vktattoo.util.DateTimeUtil;
import com.squareup.picasso.Picasso;

/**
 * Rows of a post's comments: author photo, name, text and time. The cursor comes from a loader,
 * which also watches it, so the adapter registers no observer of its own.
 */
public class CommentCursorAdapter extends CursorAdapter {

    public CommentCursorAdapter(Context context, Cursor cursor) {
        // Flags are 0, so there is no auto-requery and no content observer. A new cursor comes
        // from the loader.
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list adds the row itself. The parent is passed only so
        // that the row's layout params are kept.
        return LayoutInflater.from(context).inflate(R.layout.comment_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Columns are looked up by name on each bind, so any projection order works. The timestamp
        // column must hold millis for formatRelativeTime.
        String photo = cursor.getString(cursor.getColumnIndex(Comment.Db.userPhoto));
        // The author photo is cut to a 36-pixel corner radius with no margin.
        ImageView photoView = (ImageView) view.findViewById(R.id.comment_author_photo);
        // A null path shows the placeholder; an empty one would throw.
        Picasso.with(context).load(TextUtils.isEmpty(photo) ? null : photo).placeholder(R.drawable.placeholder)
                .transform(new RoundedTransformation(36, 0)).into(photoView);
        ((TextView) view.findViewById(R.id.comment_author_name))
                .setText(cursor.getString(cursor.getColumnIndex(Comment.Db.userName)));
        ((TextView) view.findViewById(R.id.comment_text))
                .setText(cursor.getString(cursor.getColumnIndex(Comment.Db.text)));
        ((TextView) view.findViewById(R.id.comment_time))
                .setText(DateTimeUtil.formatRelativeTime(cursor.getLong(cursor.getColumnIndex(Comment.Db.timestamp))));
    }
}
