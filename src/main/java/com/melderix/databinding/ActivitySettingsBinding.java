/*
 * Inflates activity_settings and exposes its root FrameLayout and its RecyclerView. Both inflate
 * methods end in bind, which looks the RecyclerView up by id inside the root and builds the
 * binding, or throws if the view is not there. The single-argument inflate inflates with no
 * parent.
 */
package com.melderix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melderix.R;

/**
 * Holds the views of activity_settings. Every field is non-null once bind returns, because bind
 * either finds every required view or throws.
 */
public final class ActivitySettingsBinding implements ViewBinding {
    @NonNull
    public final RecyclerView recyclerView;
    @NonNull
    private final FrameLayout rootView;

    /**
     * Private, so bind is the only way to obtain an instance.
     */
    private ActivitySettingsBinding(@NonNull FrameLayout rootView, @NonNull RecyclerView recyclerView) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
    }

    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public FrameLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root receives no layout params from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attach set to false and adds the view itself afterwards, so bind always
        // receives the layout root rather than the parent.
        View root = inflater.inflate(R.layout.activity_settings, parent, false);
        if (attachToParent) {
            // attachToParent set to true requires a non-null parent.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivitySettingsBinding bind(@NonNull View rootView) {
        int id = R.id.recyclerView;
        RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
        if (recyclerView != null) {
            // The cast requires the layout root to be a FrameLayout.
            return new ActivitySettingsBinding((FrameLayout) rootView, recyclerView);
        }
        // getResourceName gives the full package:type/name form used in the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
