/*
 * Holds direct references to the three text views of the item_channel_row layout, whose root is
 * cast to LinearLayout. Both inflate methods end in bind, and bind can also be called on a view
 * inflated elsewhere. It looks each child up once, so callers read the public fields afterwards.
 */
package com.drabevik.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabevik.tv.R;

public final class ItemChannelRowBinding implements ViewBinding {
    public final TextView rowEpg;

    public final TextView rowFav;

    public final TextView rowTitle;

    private final LinearLayout rootView;

    private ItemChannelRowBinding(
            final LinearLayout rootView, final TextView rowEpg,
            final TextView rowFav, final TextView rowTitle
    ) {
        this.rootView = rootView;this.rowEpg = rowEpg;
        this.rowFav = rowFav;this.rowTitle = rowTitle;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemChannelRowBinding inflate(
            @NonNull final LayoutInflater inflater) {
        // No parent is given, so the root is returned detached for the caller to place.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemChannelRowBinding inflate(
            @NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        // Inflation never attaches directly, and the parent only informs layout parameters.
        // Attaching is done below, which needs a non-null parent.
        final View root = inflater.inflate(R.layout.item_channel_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemChannelRowBinding bind(@NonNull final View rootView) {
        int id;
        missingId:
        {
            id = R.id.rowEpg;
            final TextView rowEpg = ViewBindings.findChildViewById(rootView, id);
            if (rowEpg != null) {
                id = R.id.rowFav;
                final TextView rowFav = ViewBindings.findChildViewById(rootView, id);
                if (rowFav != null) {
                    id = R.id.rowTitle;
                    final TextView rowTitle = ViewBindings.findChildViewById(rootView, id);
                    if (rowTitle != null) {
                        return new ItemChannelRowBinding((LinearLayout) rootView, rowEpg, rowFav,
                                rowTitle);
                    }
                }
            }
        }
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
