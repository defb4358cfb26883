/*
 * Wraps the view_notification_toast layout, a LinearLayout root with text views for body, dismiss
 * and title, in a holder with final fields. Instances come only from bind, reached directly or
 * through the inflate methods. bind refuses to build one unless every child is found, so the three
 * public fields are never null once an instance exists.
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

public final class ViewNotificationToastBinding implements ViewBinding {
    public final TextView notifBody;

    public final TextView notifDismiss;

    public final TextView notifTitle;

    private final LinearLayout rootView;

    private ViewNotificationToastBinding(
            final LinearLayout rootView, final TextView notifBody,
            final TextView notifDismiss, final TextView notifTitle
    ) {
        this.rootView = rootView;this.notifBody = notifBody;
        this.notifDismiss = notifDismiss;this.notifTitle = notifTitle;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewNotificationToastBinding inflate(
            @NonNull final LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewNotificationToastBinding inflate(
            @NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        // The toast layout is inflated without attaching. If attachToParent is true, addView
        // appends it as the last child of parent.
        final View root = inflater.inflate(R.layout.view_notification_toast, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewNotificationToastBinding bind(@NonNull final View rootView) {
        int id;
        missingId:
        {
            // Lookups run body, dismiss, title. id is overwritten before each one, so it names the
            // view being searched when a null result leaves the block.
            id = R.id.notifBody;
            final TextView notifBody = ViewBindings.findChildViewById(rootView, id);
            if (notifBody != null) {
                id = R.id.notifDismiss;
                final TextView notifDismiss = ViewBindings.findChildViewById(rootView, id);
                if (notifDismiss != null) {
                    id = R.id.notifTitle;
                    final TextView notifTitle = ViewBindings.findChildViewById(rootView, id);
                    if (notifTitle != null) {
                        return new ViewNotificationToastBinding((LinearLayout) rootView,
                                notifBody, notifDismiss, notifTitle);
                    }
                }
            }
        }
        // Throwing with the resource name makes a layout that lacks any of these ids fail at bind
        // time, not later when a field is used.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
