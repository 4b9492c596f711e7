/*
 * Robolectric tests that drive the SDK against an AdReportStub started fresh for each test,
 * checking what a report contains, that disabled or reporting-off settings stop posting, what a
 * settings load changes, and how EnhanceParamSync stores and restores its params. load is shared
 * with AdReportExample and makes a DeferredLoader's asynchronous work finish before the test reads
 * the store.
 */
package app.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.adreport.AdReportStub;

@RunWith(RobolectricTestRunner.class)
public class AdReportTest {
    /**
     * Every event kind, so one run yields a request, an impression and a click.
     */
    static final List<EventReportTask.EventType> ALL = Arrays.asList(EventReportTask.EventType.REQUEST,
            EventReportTask.EventType.IMPRESSION, EventReportTask.EventType.CLICK);
    AdReportStub server;
    Context context;

    @Before
    public void setUp() throws Exception {
        server = AdReportStub.start();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs a DeferredLoader and waits until its task has finished: the default executor runs
     * tasks one after another, so a marker queued behind it runs once the whole load is stored.
     */
    static void load(Context context) throws InterruptedException {
        new DeferredLoader(context).run();
        CountDownLatch loaded = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        // Bounded so a stuck request fails the test instead of hanging it.
        assertTrue("load not finished", loaded.await(10, TimeUnit.SECONDS));
        // A successful load always writes reportUrl, at least "", so a non-null value shows the
        // task reached its store step.
        assertTrue("settings not loaded", PrefsStore.getInstance(context).getString("reportUrl") != null);
    }

    @Test
    public void aReportReachesTheServerWithItsEventsAndOnlyStringParams() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("segment", "sports");
        // A non-string value; the assertions below expect only segment to be sent.
        params.put("count", 3);
        new EventReporter(context, ALL, params, "banner", 1234, "first").run();

        assertTrue(server.awaitReports(1));
        JSONObject report = new JSONObject(server.reports.get(0));
        assertEquals("1.4.4", report.getString("sdk_version"));
        assertEquals(context.getPackageName(), report.getString("package"));
        assertEquals("first", report.getString("extra"));
        for (String kind : new String[] {"requests", "impressions", "clicks"}) {
            JSONArray events = report.getJSONArray(kind);
            assertEquals(1, events.length());
            assertEquals("banner", events.getJSONObject(0).getString("placement"));
            assertEquals(1234, events.getJSONObject(0).getLong("start_time"));
            JSONArray sent = events.getJSONObject(0).getJSONArray("params");
            assertEquals(1, sent.length());
            assertEquals("segment", sent.getJSONObject(0).getString("name"));
            assertEquals("sports", sent.getJSONObject(0).getString("value"));
        }
    }

    @Test
    public void nothingIsPostedWhenTheSettingsSayDisabledOrReportingOff() throws Exception {
        for (String settings : new String[] {"{\"disabled\":true,\"reporting\":true}", "{\"disabled\":false,\"reporting\":false}"}) {
            server.settings = settings;
            // Cleared before each load so the reportUrl check inside load proves this iteration's
            // settings were stored, not the previous one's.
            PrefsStore.getInstance(context).putString("reportUrl", null);
            load(context);
            // Runs the task body directly on the test thread rather than through an executor.
            new EventReportTask(context, ALL, new HashMap<String, Object>(), "banner", 0, null).doInBackground();
            assertTrue(settings, server.reports.isEmpty());
        }
    }

    @Test
    public void aLoadChangesWhatNetworkMonitorAndEnhanceParamSyncAnswer() throws Exception {
        NetworkMonitor before = NetworkMonitor.getInstance(context);
        assertFalse(before.isDisabled());
        assertTrue(before.isReportingEnabled());
        // serverUrl keeps the path and swaps in advertising.server, so this equality expects that
        // property to name the stub's base.
        assertEquals(server.base + "/v1/report", before.getReportUrl());

        server.settings = "{\"disabled\":false,\"reporting\":false,\"tp\":[{\"n\":\"team\",\"v\":\"blue\"}]}";
        EnhanceParamSync.getInstance().setTimestamp(7);
        EnhanceParamSync.getInstance().upload(context);
        load(context);

        // The settings request body is what upload stored, so it carries the timestamp set just
        // before.
        assertTrue(server.settingsRequests.get(0).contains("\"timestamp\":7"));
        assertFalse(NetworkMonitor.getInstance(context).isReportingEnabled());
        // The answer has no reportUrl, so "" is stored and the default URL comes back.
        assertEquals(server.base + "/v1/report", NetworkMonitor.getInstance(context).getReportUrl());
        assertEquals("blue", EnhanceParamSync.getInstance().toMap().get("team"));
    }

    @Test
    public void enhanceParamsSurviveTheStoreAndOnlyChangedOnesAreUploadedAgain() throws Exception {
        EnhanceParamSync sync = EnhanceParamSync.getInstance();
        sync.setTimestamp(42);
        sync.parseParams("{\"tp\":[{\"n\":\"a\",\"v\":\"b\"}]}");
        sync.upload(context);
        // The in-memory state is changed after upload so fetchAndApply must bring back the stored
        // timestamp 42 and only the param a.
        sync.setTimestamp(0);
        sync.parseParams("{\"tp\":[{\"n\":\"c\",\"v\":\"d\"}]}");

        sync.fetchAndApply(context);
        assertEquals(42, sync.getTimestamp());
        assertEquals(1, sync.toMap().size());
        assertEquals("b", sync.toMap().get("a"));

        // Expected false while the timestamp still matches the uploaded request, and true once it
        // differs, which also stores a request with the new timestamp.
        assertFalse(sync.refreshIfChanged(context));
        sync.setTimestamp(43);
        assertTrue(sync.refreshIfChanged(context));
        assertTrue(PrefsStore.getInstance(context).getString("enhanceParamRequest").contains("\"timestamp\":43"));
    }
}
