/*
 * Robolectric test that logs a member in and checks which ad views each screen fills. It covers
 * in-house ads registered on the test server with addAd, a click opening the ad's link, and no
 * banners on the meeting page, where an interstitial is created instead. shownAds walks the
 * current screen's view tree through adViews and keeps only the AdViews that have a child, since
 * an empty AdView shows nothing.
 */
package com.welnotec.push;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.welnotec.AppTestBase;
import com.welnotec.Member;
import com.welnotec.main.MainActivity;
import com.welnotec.widgets.ad.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ads: DFP (the stand-in serves none), the in-house zones through App.ads, and the interstitial. */
public class AdsJobTest extends AppTestBase {

    @Test
    public void screensShowTheirInHouseAdsWhereGoogleServesNone() throws Exception {
        // The media ad's picture is a map of a source URL on the test server and a MIME type.
        // LinkedHashMap keeps the keys in insertion order.
        Map<String, Object> picture = new LinkedHashMap<>();
        picture.put("src", "http://127.0.0.1:" + server.getPort() + "/hits/ad.png");
        picture.put("mime", "image/png");
        server.addAd("in_api_app_match_game_top", "html", "<p style=\"width:100%\">Play more #1</p>", "https://ads.example/play");
        server.addAd("in_api_app_match_game_bottom", "media", picture, "https://ads.example/media");
        String nick = new Member(server, "ads", "female", "1990-01-01", "LT").nick;
        MainActivity activity = loginAs(nick, "secret1");

        // Home: the DFP banner fails, so the inbox zones show the in-house text ad above and below the tabs
        waitFor(() -> shownAds(activity).size() == 2);
        // Index 0 is the upper zone in tree order. Its child is the text view whose click must
        // start an activity carrying the ad's link.
        TextView text = (TextView) shownAds(activity).get(0).getChildAt(0);
        assertEquals("Get VIP: vote with 10 and see who liked you", text.getText().toString());
        text.performClick();
        assertEquals("https://www.example.com/vip", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        activity.openMatchGamePage(0);
        waitFor(() -> shownAds(activity).size() == 2);
        // On the match game page the top zone renders the HTML ad in a WebView, and the bottom
        // zone shows the media ad as a NetworkImageView.
        WebView html = (WebView) shownAds(activity).get(0).getChildAt(0);
        assertEquals("<p style=\"width:100%\">Play more #1</p>", shadowOf(html).getLastLoadDataWithBaseURL().data); // as it is, not URL-encoded
        assertTrue(shownAds(activity).get(1).getChildAt(0) instanceof NetworkImageView);

        activity.openMeetingPage(0); // the day's interstitial exists (it loads nothing): no banners there
        idle();
        assertNotNull(activity.getPublisherInterstitialAd());
        // Counts every AdView on the meeting page, filled or not, and expects none at all.
        assertEquals(0, adViews(current(activity).getView(), new ArrayList<AdView>()).size());
    }

    /** The AdViews of the current screen that show an ad. */
    private static List<AdView> shownAds(MainActivity activity) {
        List<AdView> shown = new ArrayList<>();
        for (AdView ad : adViews(current(activity).getView(), new ArrayList<AdView>())) {
            if (ad.getChildCount() > 0) shown.add(ad);
        }
        return shown;
    }

    private static List<AdView> adViews(View view, List<AdView> found) {
        // Depth-first walk that adds each AdView to the given list without descending into it,
        // then returns that same list.
        if (view instanceof AdView) found.add((AdView) view);
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) adViews(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }
}
