package app.advertising;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import stubs.adreport.AdReportStub;

/**
 * The ad SDK's part, run on the Robolectric host (README: the ad-report example): loads the
 * settings with a DeferredLoader, reports a request, an impression and a click with
 * EnhanceParamSync's params through an EventReporter, and prints the report the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class AdReportExample {

    @Test
    public void run() throws Exception {
        AdReportStub server = AdReportStub.start();
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("Ad-report stand-in at " + server.base);

        EnhanceParamSync.getInstance().upload(context);
        AdReportTest.load(context);
        System.out.println("Settings loaded; params: " + EnhanceParamSync.getInstance().toMap());

        new EventReporter(context, Arrays.asList(EventReportTask.EventType.REQUEST, EventReportTask.EventType.IMPRESSION,
                EventReportTask.EventType.CLICK), EnhanceParamSync.getInstance().toMap(), "example_banner", 0, "example").run();
        if (!server.awaitReports(1)) {
            throw new AssertionError("no report arrived");
        }
        System.out.println("Report received by the stand-in:\n" + new JSONObject(server.reports.get(0)).toString(2));
    }
}
