package com.galvilor.advertising;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.adserver.AdServerStub;

/**
 * The ad view in an app, run on the Robolectric host (README: the ad-view example): an activity
 * on a supported carrier's device places a PsmSimpleAdView and loads its ad from the stand-in;
 * prints the URL sent and the content the view shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AdViewExample {

    /** An app screen with one banner: space 20001, keyword "sports", custom param section=news. */
    public static class BannerActivity extends Activity {
        PsmSimpleAdView banner;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout layout = new FrameLayout(this);
            setContentView(layout);
            banner = new PsmSimpleAdView(this);
            banner.setAdSpaceId("20001");
            banner.setKeywords(new String[] {"sports"});
            banner.addCustomParameter("section", "news");
            layout.addView(banner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 100));
            PsmAdManager.getInstance().startLoad(banner);
        }
    }

    @Test
    public void run() throws Exception {
        AdServerStub server = AdServerStub.start();
        AdViewTest.onCarrier("310120");
        BannerActivity activity = Robolectric.buildActivity(BannerActivity.class).setup().get();
        AdViewTest.waitFor(() -> shadowOf(activity.banner).getLastLoadDataWithBaseURL() != null);

        System.out.println("URL sent: " + PsmAdManager.getInstance().buildUrl(activity.banner));
        System.out.println("Received by the stand-in: " + server.requests);
        System.out.println("The ad view shows:\n" + shadowOf(activity.banner).getLastLoadDataWithBaseURL().data);
    }
}
