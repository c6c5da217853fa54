/*
 * Sends two install-referrer broadcasts to the app. One comes from another source and one has
 * utm_source EskimiDSP. Only the second one's utm_content may reach the server, as a
 * /hits/pixel?eucid= request, and the stored eucid is then cleared.
 */
package com.welnotec.push;

import android.content.Context;
import android.content.Intent;

import com.welnotec.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;

/** Install tracking: DspLib's TrackingReceiver and its pixel (welnotec.dsp.url, pointed at the REST stand-in's /hits/). */
public class TrackingJobTest extends AppTestBase {

    @Test
    public void installReferrerFromTheDspFiresItsPixelOnlyForThatSource() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The nanoTime suffixes make both values new on every run, so no hit recorded earlier can
        // match them.
        String other = "o" + System.nanoTime(), eucid = "e" + System.nanoTime();
        app.sendBroadcast(referrer(app, "utm_source=google&utm_content=" + other));
        app.sendBroadcast(referrer(app, "utm_source=EskimiDSP&utm_medium=banner&utm_content=" + eucid));
        idle();
        waitFor(() -> server.hits().contains("/hits/pixel?eucid=" + eucid));
        assertFalse(server.hits().toString().contains(other));
        // sent, so it is not sent again at the next start
        waitFor(() -> app.getSharedPreferences("welnotec-dsp-data", 0).getString("eucid", null) == null);
    }

    /** The broadcast the Play Store sends after an install from a campaign link. */
    private static Intent referrer(Context app, String referrer) {
        // setPackage limits delivery to this app's own receivers.
        return new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", referrer);
    }
}
