/*
 * Gives typed access to the item_home_tile layout: a LinearLayout root and three text views named
 * tileGlyph, tileSubtitle and tileTitle. Construction goes only through the static methods,
 * because the constructor is private. inflate builds the view tree, and bind verifies that every
 * required child exists before any instance is made.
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

public final class ItemHomeTileBinding implements ViewBinding {
    public final TextView tileGlyph;

    public final TextView tileSubtitle;

    public final TextView tileTitle;

    /**
     * Returned by getRoot. It is the same view object that was passed to bind.
     */
    private final LinearLayout rootView;

    private ItemHomeTileBinding(
            final LinearLayout rootView, final TextView tileGlyph, 
            final TextView tileSubtitle, final TextView tileTitle
    ) {
        this.rootView = rootView;
        this.tileGlyph = tileGlyph;this.tileSubtitle = tileSubtitle;
        this.tileTitle = tileTitle;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemHomeTileBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemHomeTileBinding inflate(
            @NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent, 
            final boolean attachToParent) {
        final View root = inflater.inflate(R.layout.item_home_tile, parent, false);
        // The view is attached before bind runs, so if bind throws, the root is left inside
        // parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemHomeTileBinding bind(@NonNull final View rootView) {
        int id;
        // The labeled block lets any failed lookup skip straight to the error path. Because id is
        // reassigned before each search, it ends holding the first absent id in the order
        // tileGlyph, tileSubtitle, tileTitle.
        missingId:
        {
            id = R.id.tileGlyph;
            final TextView tileGlyph = ViewBindings.findChildViewById(rootView, id);
            if (tileGlyph != null) {
                id = R.id.tileSubtitle;
                final TextView tileSubtitle = ViewBindings.findChildViewById(rootView, id);
                if (tileSubtitle != null) {
                    id = R.id.tileTitle;
                    final TextView tileTitle = ViewBindings.findChildViewById(rootView, id);
                    if (tileTitle != null) {
                        return new ItemHomeTileBinding((LinearLayout) rootView, tileGlyph, 
                                tileSubtitle, tileTitle);
                    }
                }
            }
        }
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
