/*
 * Tests MainActivity.StartGetAttributionData through the stub referrer client, which answers from
 * system properties. The check is on the JSON that reaches Unity as the stub UnityPlayer's "Unity"
 * log line. Each case sets the properties, starts the read (which returns 1 at once), then idles
 * the main looper so the deferred callback runs. Only after that does it inspect the log. The
 * properties live for the whole process, so @After clears them.
 */
package com.pridaza.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AttributionTest {

    /**
     * The stub UnityPlayer logs game object, method and message joined by spaces, so everything
     * after this prefix is the JSON text.
     */
    private static final String SENT_TO = "Bridge ReceiveAttributionDataFromJava ";

    @Before
    public void start() {
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void clearReferrer() {
        System.clearProperty("install.referrer");
        System.clearProperty("install.referrer.clicktime");
        System.clearProperty("install.referrer.installtime");
    }

    /** Starts the attribution with this referrer and returns the JSON that Unity receives. */
    private JSONObject attributionFor(String referrer) throws Exception {
        System.setProperty("install.referrer", referrer);
        assertEquals(1, MainActivity.StartGetAttributionData());
        // The client answers only after the main looper runs. Without this idle, the log would
        // still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        String message = ShadowLog.getLogsForTag("Unity").get(0).msg;
        assertTrue(message, message.startsWith(SENT_TO));
        return new JSONObject(message.substring(SENT_TO.length()));
    }

    @Test
    public void referrerIsSentToUnityAsJson() throws Exception {
        System.setProperty("install.referrer.clicktime", "1700000000");
        System.setProperty("install.referrer.installtime", "1700000100");
        // utm_term "red shoes" is expected back as "[red, shoes]", split at the space. The click
        // and install times come through as the same seconds values the properties hold.
        JSONObject data = attributionFor("utm_source=news&utm_medium=cpc&utm_campaign=spring&utm_term=red shoes&anid=admob");
        assertEquals("ADS_DATA", data.getString("action"));
        assertEquals("news", data.getString("source"));
        assertEquals("cpc", data.getString("medium"));
        assertEquals("spring", data.getString("campaignid"));
        assertEquals("[red, shoes]", data.getString("keywords"));
        assertEquals("admob", data.getString("adnetwork"));
        assertEquals(1700000000L, data.getLong("clicktime"));
        assertEquals(1700000100L, data.getLong("installtime"));
        assertEquals("com.ralvavan.birthday", data.getString("bundle"));
    }

    @Test
    public void missingCampaignIsMinusOneAndGclidMeansGoogleAds() throws Exception {
        // With no utm_campaign, campaignid is "-1".
        assertEquals("-1", attributionFor("utm_source=news").getString("campaignid"));
        ShadowLog.clear();
        // A gclid parameter overrides both fields: source becomes "google-ads" and campaignid
        // "999999999", although utm_source and utm_campaign are present.
        JSONObject data = attributionFor("utm_source=news&utm_campaign=spring&gclid=abc");
        assertEquals("google-ads", data.getString("source"));
        assertEquals("999999999", data.getString("campaignid"));
    }

    @Test
    public void aFailedReadEndsTheConnection() {
        System.setProperty("install.referrer", "utm_source=news");
        assertEquals(1, MainActivity.StartGetAttributionData());
        // The client picked OK when the connection started, but the property is gone before the
        // callback runs, so getInstallReferrer throws RemoteException. The test expects no message
        // and the service connection unbound.
        System.clearProperty("install.referrer");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void withoutTheReferrerServiceNothingIsSent() {
        // With no property the client answers SERVICE_UNAVAILABLE. Start still returns 1, but
        // nothing reaches Unity.
        assertEquals(1, MainActivity.StartGetAttributionData());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
    }
}
