/*
 * Gives a screen typed access to 23 child views of activity_channel_list plus its root: a list, a
 * preview player with its card, clip container and EPG preview, EPG text and progress, a loading
 * overlay and a number-entry overlay. A binding comes from bind, either called directly on an
 * existing view tree or after one of the inflate methods builds the layout. bind resolves every
 * view before constructing, so a returned instance never carries a null field, and a missing view
 * aborts with an exception that names it.
 */
package com.melderix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melderix.R;
import com.melderix.views.RoundedClipFrameLayout;
import com.google.android.material.card.MaterialCardView;

public final class ActivityChannelListBinding implements ViewBinding {
    @NonNull
    public final ImageView channelLogo;
    @NonNull
    public final TextView channelName;
    @NonNull
    public final TextView clockText;
    @NonNull
    public final TextView epgNext;
    @NonNull
    public final TextView epgPercentText;
    @NonNull
    public final ProgressBar epgProgress;
    @NonNull
    public final TextView epgTitle;
    @NonNull
    public final LinearLayout infoBar;
    @NonNull
    public final LinearLayout leftPanel;
    @NonNull
    public final ProgressBar loadingCircle;
    @NonNull
    public final FrameLayout loadingOverlay;
    @NonNull
    public final LinearLayout numberInputOverlay;
    @NonNull
    public final TextView overlayChannelName;
    @NonNull
    public final TextView overlayNumber;
    /**
     * A Material card found by its own ID, separate from the clip container and the player view;
     * each is an independent lookup, and any of them missing fails the whole bind.
     */
    @NonNull
    public final MaterialCardView playerPreviewContainer;
    @NonNull
    public final PlayerView playerView;
    /**
     * Typed as the app's RoundedClipFrameLayout, so the view with this ID in the layout must be
     * that class or a subclass, or the cast in bind throws.
     */
    @NonNull
    public final RoundedClipFrameLayout previewClipContainer;
    @NonNull
    public final LinearLayout previewEpgLayout;
    @NonNull
    public final TextView previewEpgNext;
    @NonNull
    public final ProgressBar previewEpgProgress;
    @NonNull
    public final TextView previewEpgTitle;
    @NonNull
    public final RecyclerView recyclerView;
    @NonNull
    public final TextView resolutionText;
    /**
     * The view returned by getRoot; kept private, with the same object exposed publicly as
     * rootLayout.
     */
    @NonNull
    private final RelativeLayout rootView;
    /**
     * Always the same instance as rootView, because bind passes the root cast to RelativeLayout
     * for both constructor arguments.
     */
    @NonNull
    public final RelativeLayout rootLayout;

    /**
     * Only bind calls this constructor, and only after every lookup has succeeded, so no caller
     * can create a binding with missing views.
     */
    private ActivityChannelListBinding(@NonNull RelativeLayout rootView, @NonNull ImageView channelLogo, @NonNull TextView channelName, @NonNull TextView clockText, @NonNull TextView epgNext, @NonNull TextView epgPercentText, @NonNull ProgressBar epgProgress, @NonNull TextView epgTitle, @NonNull LinearLayout infoBar, @NonNull LinearLayout leftPanel, @NonNull ProgressBar loadingCircle, @NonNull FrameLayout loadingOverlay, @NonNull LinearLayout numberInputOverlay, @NonNull TextView overlayChannelName, @NonNull TextView overlayNumber, @NonNull MaterialCardView playerPreviewContainer, @NonNull PlayerView playerView, @NonNull RoundedClipFrameLayout previewClipContainer, @NonNull LinearLayout previewEpgLayout, @NonNull TextView previewEpgNext, @NonNull ProgressBar previewEpgProgress, @NonNull TextView previewEpgTitle, @NonNull RecyclerView recyclerView, @NonNull TextView resolutionText, @NonNull RelativeLayout rootLayout) {
        this.rootView = rootView;
        this.channelLogo = channelLogo;
        this.channelName = channelName;
        this.clockText = clockText;
        this.epgNext = epgNext;
        this.epgPercentText = epgPercentText;
        this.epgProgress = epgProgress;
        this.epgTitle = epgTitle;
        this.infoBar = infoBar;
        this.leftPanel = leftPanel;
        this.loadingCircle = loadingCircle;
        this.loadingOverlay = loadingOverlay;
        this.numberInputOverlay = numberInputOverlay;
        this.overlayChannelName = overlayChannelName;
        this.overlayNumber = overlayNumber;
        this.playerPreviewContainer = playerPreviewContainer;
        this.playerView = playerView;
        this.previewClipContainer = previewClipContainer;
        this.previewEpgLayout = previewEpgLayout;
        this.previewEpgNext = previewEpgNext;
        this.previewEpgProgress = previewEpgProgress;
        this.previewEpgTitle = previewEpgTitle;
        this.recyclerView = recyclerView;
        this.resolutionText = resolutionText;
        this.rootLayout = rootLayout;
    }

    /**
     * Returns the layout's top-level view, the one to hand to setContentView or add to a
     * container; it is the same object as rootLayout.
     */
    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public RelativeLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static ActivityChannelListBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as inflating with no parent and no attach, so the root's layout params are not
        // resolved against any container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityChannelListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps inflate returning the layout's root; the parent only supplies layout
        // params, and attaching happens in the next step so bind always receives the inflated
        // root.
        View root = inflater.inflate(R.layout.activity_channel_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * rootView must be the inflated layout's top view, because child lookups search beneath it and
     * the root itself is reused as rootLayout.
     */
    @NonNull
    public static ActivityChannelListBinding bind(@NonNull View rootView) {
        // Lookups run in a fixed order and id is updated before each one, so when a view is
        // missing, the value left in id identifies the first missing one. For example, if
        // channelLogo and channelName exist but clockText does not, control falls out of the nest
        // with id equal to R.id.clockText.
        int id = R.id.channelLogo;
        ImageView channelLogo = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (channelLogo != null) {
            id = R.id.channelName;
            TextView channelName = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (channelName != null) {
                id = R.id.clockText;
                TextView clockText = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (clockText != null) {
                    id = R.id.epgNext;
                    TextView epgNext = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (epgNext != null) {
                        id = R.id.epgPercentText;
                        TextView epgPercentText = (TextView) ViewBindings.findChildViewById(rootView, id);
                        if (epgPercentText != null) {
                            id = R.id.epgProgress;
                            ProgressBar epgProgress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
                            if (epgProgress != null) {
                                id = R.id.epgTitle;
                                TextView epgTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
                                if (epgTitle != null) {
                                    id = R.id.infoBar;
                                    LinearLayout infoBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                    if (infoBar != null) {
                                        id = R.id.leftPanel;
                                        LinearLayout leftPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                        if (leftPanel != null) {
                                            id = R.id.loadingCircle;
                                            ProgressBar loadingCircle = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
                                            if (loadingCircle != null) {
                                                id = R.id.loadingOverlay;
                                                FrameLayout loadingOverlay = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
                                                if (loadingOverlay != null) {
                                                    id = R.id.numberInputOverlay;
                                                    LinearLayout numberInputOverlay = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                    if (numberInputOverlay != null) {
                                                        id = R.id.overlayChannelName;
                                                        TextView overlayChannelName = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                        if (overlayChannelName != null) {
                                                            id = R.id.overlayNumber;
                                                            TextView overlayNumber = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                            if (overlayNumber != null) {
                                                                id = R.id.playerPreviewContainer;
                                                                // The cast is applied before the null check, so a
                                                                // view with this ID but the wrong class throws
                                                                // ClassCastException rather than the missing-view
                                                                // exception.
                                                                MaterialCardView playerPreviewContainer = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
                                                                if (playerPreviewContainer != null) {
                                                                    id = R.id.playerView;
                                                                    // The player view and its preview card are looked up
                                                                    // independently; bind checks only that each ID
                                                                    // resolves, not how the views are nested.
                                                                    PlayerView playerView = (PlayerView) ViewBindings.findChildViewById(rootView, id);
                                                                    if (playerView != null) {
                                                                        id = R.id.previewClipContainer;
                                                                        RoundedClipFrameLayout previewClipContainer = (RoundedClipFrameLayout) ViewBindings.findChildViewById(rootView, id);
                                                                        if (previewClipContainer != null) {
                                                                            id = R.id.previewEpgLayout;
                                                                            LinearLayout previewEpgLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                            if (previewEpgLayout != null) {
                                                                                id = R.id.previewEpgNext;
                                                                                TextView previewEpgNext = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                if (previewEpgNext != null) {
                                                                                    id = R.id.previewEpgProgress;
                                                                                    ProgressBar previewEpgProgress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
                                                                                    if (previewEpgProgress != null) {
                                                                                        id = R.id.previewEpgTitle;
                                                                                        TextView previewEpgTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                        if (previewEpgTitle != null) {
                                                                                            id = R.id.recyclerView;
                                                                                            RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
                                                                                            if (recyclerView != null) {
                                                                                                id = R.id.resolutionText;
                                                                                                TextView resolutionText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                // Each null check nests the next lookup, so a
                                                                                                // failure at any level skips every later lookup;
                                                                                                // resolutionText, checked last, is searched for only
                                                                                                // when the 22 earlier views were all found.
                                                                                                if (resolutionText != null) {
                                                                                                    // There is no lookup for rootLayout: the root itself
                                                                                                    // fills that slot, and this cast fails if the
                                                                                                    // layout's top view is not a RelativeLayout, even
                                                                                                    // after all child lookups have succeeded.
                                                                                                    RelativeLayout rootLayout = (RelativeLayout) rootView;
                                                                                                    // Reached only when all 23 lookups returned non-null
                                                                                                    // views; the root appears twice, once as rootView
                                                                                                    // and once as rootLayout.
                                                                                                    return new ActivityChannelListBinding((RelativeLayout) rootView, channelLogo, channelName, clockText, epgNext, epgPercentText, epgProgress, epgTitle, infoBar, leftPanel, loadingCircle, loadingOverlay, numberInputOverlay, overlayChannelName, overlayNumber, playerPreviewContainer, playerView, previewClipContainer, previewEpgLayout, previewEpgNext, previewEpgProgress, previewEpgTitle, recyclerView, resolutionText, rootLayout);
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Any null result skips the constructor and lands here. getResourceName turns the saved ID
        // into its full resource name, which is appended to the message, and the
        // NullPointerException propagates to whoever called bind or inflate.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
