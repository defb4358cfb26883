/*
 * Binds the item_simple_row layout, a LinearLayout with the two text views rowMeta and rowTitle,
 * into an object with one final field per view. The inflate methods create the tree and pass its
 * root to bind, which resolves both children or throws.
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

public final class ItemSimpleRowBinding implements ViewBinding {
    public final TextView rowMeta;

    public final TextView rowTitle;

    private final LinearLayout rootView;

    private ItemSimpleRowBinding(
            final LinearLayout rootView, final TextView rowMeta,
            final TextView rowTitle
    ) {
        this.rootView = rootView;this.rowMeta = rowMeta;
        this.rowTitle = rowTitle;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSimpleRowBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemSimpleRowBinding inflate(
            @NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        // With attachToParent true, the root is added to parent after inflation, so parent must
        // not be null in that case. With false, parent may be null.
        final View root = inflater.inflate(R.layout.item_simple_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSimpleRowBinding bind(@NonNull final View rootView) {
        int id;
        // Only two children are required here. A null rowMeta stops the search before rowTitle is
        // looked up, so the error reports rowMeta even if both are absent.
        missingId:
        {
            id = R.id.rowMeta;
            final TextView rowMeta = ViewBindings.findChildViewById(rootView, id);
            if (rowMeta != null) {
                id = R.id.rowTitle;
                final TextView rowTitle = ViewBindings.findChildViewById(rootView, id);
                if (rowTitle != null) {
                    return new ItemSimpleRowBinding((LinearLayout) rootView, rowMeta, rowTitle);
                }
            }
        }
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
