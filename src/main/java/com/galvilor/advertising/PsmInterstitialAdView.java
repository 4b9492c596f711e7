package com.galvilor.advertising;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Shows an expanded ad full screen and is the ad view's container while it is expanded, as
 * AdDialog is while it is resized. Dismissing it closes the ad.
 */
public class PsmInterstitialAdView extends Dialog implements AdPlaybackListener {

    private final Activity activity;
    private final PsmSimpleAdView adView;
    private final Button closeButton;
    private final int orientationBefore;

    private PsmInterstitialAdView(Context context, PsmSimpleAdView adView, boolean useCustomClose,
                                  int width, int height, final AdView2 owner) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        activity = (Activity) context;
        this.adView = adView;
        orientationBefore = activity.getRequestedOrientation();
        adView.setAdContainer(this);

        closeButton = new Button(context);
        closeButton.setText("Close");
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                adView.onClose();
            }
        });
        onMuteChanged(useCustomClose);

        FrameLayout layout = new FrameLayout(context);
        layout.addView(adView, new FrameLayout.LayoutParams(width, height));
        layout.addView(closeButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        setContentView(layout);

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                PsmAdManager.getInstance().setFullscreen(false);
                activity.setRequestedOrientation(orientationBefore);
                owner.onClose();
            }
        });
    }

    /**
     * Shows adView full screen over the activity that context is. useCustomClose leaves the close button to the ad. forceOrientation
     * is 0 (none), 1 (portrait) or 2 (landscape).
     */
    public static void showExpanded(Context context, PsmSimpleAdView adView, boolean useCustomClose,
                                    boolean allowOrientationChange, int forceOrientation,
                                    int width, int height, AdView2 owner) {
        PsmInterstitialAdView dialog = new PsmInterstitialAdView(context, adView, useCustomClose, width, height, owner);
        dialog.onVisibilityChanged(allowOrientationChange, forceOrientation);
        PsmAdManager.getInstance().setFullscreen(true);
        dialog.show();
    }

    /**
     * Shows the second part of a two-part expand: a new ad view, with the given notification,
     * that loads url.
     */
    public static void showTwoPartExpanded(Context context, String url, boolean useCustomClose,
                                           int width, int height, AdView2 owner, AdEventListener notification) {
        PsmSimpleAdView adView = new PsmSimpleAdView(context);
        adView.setNotification(notification);
        showExpanded(context, adView, useCustomClose, true, 0, width, height, owner);
        adView.expandTwoPart(url);
    }

    /**
     * The ad was closed: the ad view goes back in its layout, then the container goes. Taken
     * out while still in here, the view would take its removal for another close.
     */
    @Override
    public void onReady() {
        adView.restoreToParent();
        dismiss();
    }

    /**
     * Back, like the close button, closes the ad shown here, which dismisses this; the dismissal
     * then closes the owner, the ad that expanded (another view in a two-part expand).
     */
    @Override
    public void onBackPressed() {
        adView.onClose();
    }

    /** The expanded ad keeps the whole screen. */
    @Override
    public void onRectChanged(int left, int top, int right, int bottom, String animation) {
    }

    /** The ad's useCustomClose: it draws its own close control, so this one hides. */
    @Override
    public void onMuteChanged(boolean useCustomClose) {
        closeButton.setVisibility(useCustomClose ? View.GONE : View.VISIBLE);
    }

    /** The ad's orientation properties, applied to the activity while the ad is expanded. */
    @Override
    public void onVisibilityChanged(boolean allowOrientationChange, int forceOrientation) {
        if (forceOrientation == 1) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (forceOrientation == 2) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (!allowOrientationChange) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            activity.setRequestedOrientation(orientationBefore);
        }
    }
}
