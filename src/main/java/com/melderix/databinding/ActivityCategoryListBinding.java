/*
 * Holds typed references to the category-list screen's root frame, progress bar and recycler,
 * built either by inflating activity_category_list or by looking views up in an existing tree.
 * Both inflate paths end in bind, which either returns a complete binding or throws, so every
 * public field is non-null once an instance exists.
 */
package com.melderix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melderix.R;

public final class ActivityCategoryListBinding implements ViewBinding {
    @NonNull
    public final FrameLayout categoryLayout;
    @NonNull
    public final ProgressBar categoryProgress;
    @NonNull
    public final RecyclerView categoryRecycler;
    @NonNull
    private final FrameLayout rootView;

    private ActivityCategoryListBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout categoryLayout, @NonNull ProgressBar categoryProgress, @NonNull RecyclerView categoryRecycler) {
        this.rootView = rootView;
        this.categoryLayout = categoryLayout;
        this.categoryProgress = categoryProgress;
        this.categoryRecycler = categoryRecycler;
    }

    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public FrameLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static ActivityCategoryListBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCategoryListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches here and passes false, so the returned view is always the
        // layout's own root; attaching is left to the explicit addView below.
        View root = inflater.inflate(R.layout.activity_category_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityCategoryListBinding bind(@NonNull View rootView) {
        // The root itself serves as categoryLayout, so this cast throws ClassCastException if the
        // layout's top view is not a FrameLayout.
        FrameLayout categoryLayout = (FrameLayout) rootView;
        int id = R.id.category_progress;
        ProgressBar categoryProgress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
        if (categoryProgress != null) {
            id = R.id.category_recycler;
            RecyclerView categoryRecycler = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (categoryRecycler != null) {
                return new ActivityCategoryListBinding((FrameLayout) rootView, categoryLayout, categoryProgress, categoryRecycler);
            }
        }
        // id still holds the last ID looked up, which is the first one found missing, so the
        // message names exactly that view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
