/*
 * Starts AndroidLauncher under Robolectric and drives it the way the game does, through
 * postMessage. Each test then checks the "Shooter" preferences, the banner's visibility, toasts,
 * and the analytics events found in the log. Billing products, owned purchases, ad fills and
 * remote config values are set up through static calls before start. resetServices runs before
 * every test, so each test begins with reset billing and no remote config served. The power counts
 * are compared as "tracer,denser,eraser" strings.
 */
package com.seltaza.bouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AndroidLauncherTest {

    @Before
    public void resetServices() {
        BillingClient.reset();
        FirebaseRemoteConfig.serve(null);
    }

    /**
     * The launcher keeps its state in the "Shooter" preferences file, so the tests seed it here
     * before start and read it back afterwards.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Shooter", Context.MODE_PRIVATE);
    }

    private AndroidLauncher start() {
        // setup() runs the activity through create, start and resume, so whatever the resume step
        // does has already happened when this returns.
        return Robolectric.buildActivity(AndroidLauncher.class).setup().get();
    }

    private void post(AndroidLauncher activity, String action, int first, int second) {
        activity.postMessage(action, first, second);
        // The work a message starts may be posted to the main thread, so the main looper is idled
        // before the test looks at any result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AdView banner(AndroidLauncher activity) {
        // The banner is expected to be the first child of the launcher's layout, which is the
        // first view under android.R.id.content.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (AdView) layout.getChildAt(0);
    }

    private boolean logged(String event) {
        // Analytics events are read back from the log under the FirebaseAnalytics tag. Matching
        // the name plus a space stops a name from also matching a longer event name that starts
        // with it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.startsWith(event + " ")) return true;
        }
        return false;
    }

    @Test
    public void startReadsPowersAndAdFrequencyAndShowsTheBanner() {
        prefs().edit().putString("powers", "3,4,5").putLong("ad_freq", 7).apply();
        AndroidLauncher activity = start();
        assertEquals("3,4,5", activity.getBallPowersCount());
        // BouncerGame gets the stored 7, while the remote config reports 5 at the same moment, so
        // the game's frequency comes from the preferences.
        assertEquals(7, BouncerGame.ad_freq);
        assertEquals(View.VISIBLE, banner(activity).getVisibility());
        assertEquals(5, FirebaseRemoteConfig.getInstance().getLong("ad_freq"));
    }

    @Test
    public void startHidesTheBannerOnceAdsAreRemoved() {
        prefs().edit().putBoolean("remove_ad", true).apply();
        assertEquals(View.GONE, banner(start()).getVisibility());
    }

    @Test
    public void startRestoresAnUnconsumedPurchase() {
        BillingClient.ownPurchase("eraser_1");
        AndroidLauncher activity = start();
        // The owned eraser_1 restores three erasers, the third count. The result is both returned
        // and saved.
        assertEquals("0,0,3", activity.getBallPowersCount());
        assertEquals("0,0,3", prefs().getString("powers", null));
    }

    @Test
    public void powersAreUsedAndEarned() {
        prefs().edit().putString("powers", "2,2,2").apply();
        AndroidLauncher activity = start();
        post(activity, "USE_ERASER", 30, 0);
        post(activity, "USE_DENSER", 30, 0);
        post(activity, "USE_BALL_TRACE", 30, 0);
        assertEquals("1,1,1", activity.getBallPowersCount());
        // EARNED_POWER at level 12 grants one tracer, so 1,1,1 becomes 2,1,1.
        post(activity, "EARNED_POWER", 12, 0);
        assertEquals("2,1,1", prefs().getString("powers", null));
        assertEquals("You earned one tracer.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFilledRewardedAdGrantsItsPower() {
        RewardedAd.fillNextLoad();
        AndroidLauncher activity = start();
        assertTrue(activity.isRewardAdReady());
        // The second value picks the power, and 1 is the denser. The ad is used up, so the eraser
        // request that follows grants nothing.
        post(activity, "SHOW_REWARDED_AD", 15, 1);
        assertEquals("0,1,0", activity.getBallPowersCount());
        assertTrue(logged("GET_DENSER_REWRD_EARNED"));
        assertFalse(activity.isRewardAdReady());
        post(activity, "SHOW_REWARDED_AD", 15, 2);
        assertEquals("0,1,0", activity.getBallPowersCount());
    }

    @Test
    public void theInterstitialShowsUnlessAdsWereRemoved() {
        InterstitialAd.fillNextLoad();
        AndroidLauncher activity = start();
        post(activity, "SHOW_FULLSCREEN_AD", 5, 0);
        assertTrue(logged("FULLSCREEN_AD_IMPRESSION"));

        ShadowLog.clear();
        InterstitialAd.fillNextLoad();
        activity = start();
        // remove_ad is set only after the launcher has started, so it has to be read when the
        // interstitial is requested.
        prefs().edit().putBoolean("remove_ad", true).apply();
        post(activity, "SHOW_FULLSCREEN_AD", 10, 0);
        assertFalse(logged("FULLSCREEN_AD_IMPRESSION"));
    }

    @Test
    public void aLevelEndNearEachTwentyFifthPreparesTheReviewThatGameOverLaunches() {
        AndroidLauncher activity = start();
        // At level 20 no review is prepared, so the GAME_OVER that follows launches none. At level
        // 22 the review task loads, and the next GAME_OVER launches it.
        post(activity, "LEVEL_END", 20, 3);
        post(activity, "GAME_OVER", 20, 4);
        assertFalse(logged("REVIEW_FLOW_LANUCHED"));
        post(activity, "LEVEL_END", 22, 3);
        assertTrue(logged("REVIEW_TASK_LOADED"));
        post(activity, "GAME_OVER", 22, 4);
        assertTrue(logged("REVIEW_FLOW_LANUCHED"));
    }

    @Test
    public void theBackKeyLeavesOnlyOnceTheGameAllowsIt() {
        AndroidLauncher activity = start();
        // Until the game sends CONTINUE_BACK_PRESS, the back key only raises the flag the game
        // polls and does not finish the activity.
        activity.onBackPressed();
        assertTrue(activity.isBackPressed());
        assertFalse(activity.isFinishing());
        post(activity, "RESET_BACKPRESSED", 1, 0);
        assertFalse(activity.isBackPressed());
        post(activity, "CONTINUE_BACK_PRESS", 1, 0);
        // RESET_CONTINUE_BACK_PRESS withdraws the permission just given, so the next back press
        // still stays in the app.
        post(activity, "RESET_CONTINUE_BACK_PRESS", 1, 0);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        post(activity, "CONTINUE_BACK_PRESS", 1, 0);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aProductIsBoughtEndToEnd() throws Exception {
        BillingClient.addProduct("tracer_1", "$0.99");
        BillingClient.addProduct("combo_3", "$9.99");
        AndroidLauncher activity = start();
        JSONObject products = new JSONObject(activity.getInAppProducts());
        assertEquals("$0.99", products.getString("tracer_1"));
        assertEquals(2, products.length());

        BillingClient.approveNextPurchase();
        // 11 is combo_3's index in ShopScreen.PRODUCTS. Once bought, it sets each power to 99,
        // removes ads and hides the banner.
        post(activity, "BUY_POWER", 3, 11);
        assertEquals("99,99,99", activity.getBallPowersCount());
        assertTrue(prefs().getBoolean("remove_ad", false));
        assertEquals(View.GONE, banner(activity).getVisibility());
        assertEquals("Purchased successfully. Added the powers to your account", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCancelledPurchaseGrantsNothing() {
        BillingClient.addProduct("tracer_1", "$0.99");
        AndroidLauncher activity = start();
        // The purchase is not approved, so no power is added and ads stay on.
        post(activity, "BUY_POWER", 3, 0);
        assertEquals("0,0,0", activity.getBallPowersCount());
        assertFalse(prefs().getBoolean("remove_ad", false));
        assertEquals(View.VISIBLE, banner(activity).getVisibility());
    }

    @Test
    public void buyingWhenTheStoreListsNothingSaysBillingIsNotAvailable() {
        AndroidLauncher activity = start();
        // No product was added to the store, so the launcher has no price list to report.
        assertNull(activity.getInAppProducts());
        int shown = ShadowToast.shownToastCount();
        post(activity, "BUY_POWER", 3, 0);
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals("Google billing not available right now. Please try again later.", ShadowToast.getTextOfLatestToast());
        // Nothing was cached, so this buy waits for the store's answer, which lacks combo_3.
        BillingClient.addProduct("tracer_1", "$0.99");
        post(activity, "BUY_POWER", 3, 11);
        // The two messages differ only by the final period. That difference tells the no-list case
        // apart from the case where the store's answer lacks the product.
        assertEquals(shown + 2, ShadowToast.shownToastCount());
        assertEquals("Google billing not available right now. Please try again later", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resumeStoresAFetchedAdFrequencyForTheNextStart() {
        start();
        // The first start is served no remote value, so nothing is stored.
        assertFalse(prefs().contains("ad_freq"));
        FirebaseRemoteConfig.serve(Collections.singletonMap("ad_freq", "3"));
        // The fetched 3 is stored during resume, and setup() includes resume, so this second start
        // alone saves it.
        start();
        assertEquals(3, prefs().getLong("ad_freq", 0));
    }
}
