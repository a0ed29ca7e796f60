/*
 * Hosts the game view inside an Android activity and links it to ads, in-app purchases, analytics,
 * remote configuration and review prompts. The game drives it through handleAction, passing an
 * action string and two ints. It reads state back through getPowers, getProductsJson,
 * isBackPressed and isRewardedAdLoaded. Tracer, denser and eraser counts live in static fields,
 * and every change is written back to the "Shooter" preferences as one comma-separated string. A
 * purchase runs from a product index through a details query, the billing flow, consumption and
 * grantPurchasedPowers, which also sets the remove_ad flag that gates banner and interstitial ads.
 */
package com.seltaza.bouncer.android;

import ads.AdError;
import ads.AdRequest;
import ads.AdSize;
import ads.AdView;
import ads.FullScreenContentCallback;
import ads.LoadAdError;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import backends.AndroidApplication;
import backends.AndroidApplicationConfiguration;

import billing.BillingClientStateListener;
import billing.ConsumeParams;
import billing.ConsumeResponseListener;
import billing.PurchasesUpdatedListener;
import billing.QueryPurchasesParams;

import collect.ImmutableList;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.seltaza.bouncer.R;

import config.FirebaseRemoteConfigSettings;

import game.GameInterface;
import game.GameView;

import interstitial.InterstitialAd;
import interstitial.InterstitialAdLoadCallback;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import review.ReviewInfo;
import review.ReviewManager;
import review.ReviewManagerFactory;

import rewarded.RewardItem;
import rewarded.RewardedAd;
import rewarded.RewardedAdLoadCallback;

import tasks.Task;

/**
 * Both o and the purchasesUpdatedListener field send successful purchase lists into
 * handlePurchase. Only the field's path, through onPurchaseUpdate, shows a toast on error.
 */
public class AndroidLauncher extends AndroidApplication implements GameInterface, PurchasesUpdatedListener {
    private AdView bannerAd;
    private InterstitialAd interstitialAd;
    private RewardedAd rewardedAd;
    private BillingClient billingClient;
    /**
     * Stays null until a product query returns a non-empty list with a b() of 0. purchasePower
     * treats null as the cue to query before buying.
     */
    private List<ProductDetails> productDetails;
    /**
     * Maps each product id to the value from a().a() of its details. It is rebuilt on every
     * successful query and stays null before the first one, so getProductsJson returns null until
     * then.
     */
    private JSONObject productsJson;
    /**
     * level and streak hold the last LEVEL_END parameters and are stamped on power and reward
     * analytics events. retries holds the last GAME_OVER second parameter and goes on every
     * interstitial event.
     */
    private int level=0,streak=0,retries=0;
    /**
     * backPressed records a press for the game to poll through isBackPressed. continueBackPressed
     * decides whether a press also reaches the default handler.
     */
    private boolean backPressed=false,continueBackPressed=false;
    /**
     * These are static, so every instance of this activity in the process shares the counts.
     * onCreate overwrites all three from preferences, so the initial values here do not survive
     * it.
     */
    private static int tracerPowers=0,denserPowers,eraserPowers=1;
    /**
     * Passed to GameView at construction. 5 matches the fallback used when the "ad_freq"
     * preference is absent.
     */
    private long adFrequency = 5;
    private FirebaseAnalytics firebaseAnalytics;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private ReviewInfo reviewInfo;
    private ReviewManager reviewManager;
    /**
     * Persisted as TIP_SHOWN_COUNT so the tracer tip appears on the first use only, even across
     * launches.
     */
    private int tipShownCount =0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Reads the value that onResume saved after a remote fetch. A first launch therefore
        // starts at 5, and later launches use the last fetched value.
        adFrequency = getSharedPreferences("Shooter",MODE_PRIVATE).getLong("ad_freq",5);

        // Every write in this class stores three integers, for example "3,1,0", which parses to
        // tracer 3, denser 1 and eraser 0. A stored value with fewer than three parts, or with a
        // part that is not a number, would throw here.
        String powers = getSharedPreferences("Shooter",MODE_PRIVATE).getString("powers","0,0,0");
        String[] p = powers.split(",");
        tracerPowers=Integer.parseInt(p[0]);
        denserPowers=Integer.parseInt(p[1]);
        eraserPowers=Integer.parseInt(p[2]);

        tipShownCount  = getSharedPreferences("Shooter",MODE_PRIVATE).getInt("TIP_SHOWN_COUNT",0);

        // Remote config is only set up here. The fetch and the read of "ad_freq" happen in
        // onResume.
        mFirebaseRemoteConfig = FirebaseRemoteConfig.j();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .d(3600)
                .c();
        mFirebaseRemoteConfig.t(configSettings);
        mFirebaseRemoteConfig.v(R.xml.remote_config_default);

        AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
        cfg.s = true;
        cfg.n = true;



        // The layout stacks the banner along the top with the game view filling the space under
        // it.
        RelativeLayout layout = new RelativeLayout(this);

        // A window feature must be requested before any content is set, so this call comes ahead
        // of setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        View gameView = F(new GameView(this,adFrequency), cfg);

        bannerAd = new AdView(this);
        bannerAd.setAdSize(AdSize.i);
        // A generated id lets the game view's BELOW rule refer to the banner.
        int id = View.generateViewId();
        bannerAd.setId(id);
        bannerAd.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");

        RelativeLayout.LayoutParams adParams =new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        layout.addView(bannerAd,adParams);
        AdRequest adRequest = new AdRequest.Builder().c();

        // With remove_ad set, no banner request is made, and the banner is also hidden further
        // down.
        if(!getSharedPreferences("Shooter", MODE_PRIVATE).getBoolean("remove_ad",false))
        bannerAd.b(adRequest);

        RelativeLayout.LayoutParams gameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        gameParams.addRule(RelativeLayout.BELOW, id);
        layout.addView(gameView,gameParams);
        setContentView(layout);

        // The rewarded ad is requested straight away so isRewardedAdLoaded can report true by the
        // time the game offers a reward.
        loadRewardedAd();

        billingClient  = BillingClient.c(this)
                .c(purchasesUpdatedListener)
                .b()
                .a();

        // When a() receives a result with a b() of 0, two things happen. First, every "inapp"
        // purchase the query returns goes through handlePurchase, so it is consumed and granted
        // now. Second, product details are fetched and cached.
        billingClient.f(new BillingClientStateListener() {

            @Override
            public void a(BillingResult billingResult) {
                if(billingResult.b()==0){
                    billingClient.e(QueryPurchasesParams.a().b("inapp").a(), (billingResult1, list) -> {
                        if(billingResult1.b()==0){
                            for(Purchase p : list){
                                handlePurchase(p);
                            }
                        }
                    });
                    // Passing -1 only caches details and fills productsJson. onProductsQueried
                    // launches a flow only for indices of 0 and above.
                    queryProductDetails(-1);
                }
            }

            @Override
            public void b() {

            }
        });

        // Ads were removed by a purchase
        if(getSharedPreferences("Shooter",MODE_PRIVATE).getBoolean("remove_ad",false)){
            hideBannerAd();
        }
        else{
            // Interstitials are loaded only while ads have not been removed.
            loadInterstitialAd();
        }
    }

    /**
     * GONE hides the banner and also frees its space in the layout.
     */
    private void hideBannerAd(){
        bannerAd.setVisibility(View.GONE);
    }

    @Override
    public void o(BillingResult billingResult, List<Purchase> list) {
        if(billingResult.b()==0 && list!=null){
            for(Purchase p : list){
                handlePurchase(p);
            }

        }
    }
    /**
     * A b() of 0 with a list grants each purchase, and a b() of 1 is ignored. Anything else shows
     * the error toast, including a b() of 0 with a null list.
     */
    private void onPurchaseUpdate(BillingResult billingResult,List<Purchase> list){

        if(billingResult.b()==0 && list!=null){
            for(Purchase p : list){
                handlePurchase(p);
            }

        }else if(billingResult.b()==1){
            // canceled by the user, nothing to report
        }
        else{//show error toast
            Toast.makeText(this, "Some error occured. Please try again", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * This field is passed to the billing client builder in onCreate and forwards every call to
     * onPurchaseUpdate.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, list) -> AndroidLauncher.this.onPurchaseUpdate(billingResult,list);

    @Override
    public String getProductsJson(){
        if(productsJson!=null)
            return productsJson.toString();
        else return null;
    }
    /**
     * The bundle comes from handleAction, and level and streak are added to it. The power is
     * incremented, and all three counts are persisted before the analytics event is logged.
     */
    private void onTracerEarned(Bundle bundle){
        Toast.makeText(this, "You earned one tracer.", Toast.LENGTH_SHORT).show();
        bundle.putString("LEVEL",String.valueOf(level));
        bundle.putString("STREAK",String.valueOf(streak));
        tracerPowers++;
        getSharedPreferences("Shooter",MODE_PRIVATE).edit().putString("powers",(tracerPowers+","+denserPowers+","+eraserPowers)).apply();
        firebaseAnalytics.a("EARNED_TRACER",bundle);
    }
    private void onDenserEarned(Bundle bundle){
        Toast.makeText(this, "You earned one denser.", Toast.LENGTH_SHORT).show();
        bundle.putString("LEVEL",String.valueOf(level));
        bundle.putString("STREAK",String.valueOf(streak));
        denserPowers++;
        getSharedPreferences("Shooter",MODE_PRIVATE).edit().putString("powers",(tracerPowers+","+denserPowers+","+eraserPowers)).apply();
        firebaseAnalytics.a("EARNED_DENSER",bundle);

    }
    private void onEraserEarned(Bundle bundle){
        Toast.makeText(this, "You earned one eraser.", Toast.LENGTH_SHORT).show();
        bundle.putString("LEVEL",String.valueOf(level));
        bundle.putString("STREAK",String.valueOf(streak));
        eraserPowers++;
        getSharedPreferences("Shooter",MODE_PRIVATE).edit().putString("powers",(tracerPowers+","+denserPowers+","+eraserPowers)).apply();
        firebaseAnalytics.a("EARNED_ERASER",bundle);
    }
    /**
     * Runs in the query callback. It needs a b() of 0 and a non-empty list; it then caches the
     * list and rebuilds productsJson from scratch. buyIndex follows the order of the query list:
     * for example, 4 selects denser_2 and 9 selects combo_1.
     */
    private void onProductsQueried(int buyIndex,BillingResult billingResult, List list){
        if(billingResult.b()==0 && list.size()>0){
            productDetails = list;
            productsJson = new JSONObject();
            for(int i = 0; i< productDetails.size(); i++) {
                try {
                    productsJson.put(productDetails.get(i).b(),productDetails.get(i).a().a());
                } catch (JSONException e) {
                    // A JSONException becomes an unchecked exception on the thread that delivered
                    // the query result.
                    throw new RuntimeException(e);
                }
            }
            ProductDetails bp = null;
            if(buyIndex>=0){
                // The loops do not break, so if an id appeared twice the last match would win. An
                // index above 11 leaves bp null, and launchBillingFlow then shows its toast.
                switch (buyIndex) {
                    case 0:
                        for (ProductDetails p : productDetails)
                            if (p.b().equals("tracer_1"))
                                bp = p;
                        break;
                    case 1:
                        for (ProductDetails p : productDetails)
                            if (p.b().equals("tracer_2"))
                                bp = p;
                        break;
                    case 2:
                        for (ProductDetails p : productDetails)
                            if (p.b().equals("tracer_3"))
                                bp = p;
                        break;
                    case 3:
                        for (ProductDetails p : productDetails)
                            if (p.b().equals("denser_1"))
                                bp = p;
                        break;
                    case 4:
                        for (ProductDetails p : productDetails)
                            if (p.b().equals("denser_2"))
                                bp = p;
                        break;
                    case 5:
                        for (ProductDetails p : productDetails)
                            if (p.b().equals("denser_3"))
                                bp = p;
                        break;
                    case 6:
                        for (ProductDetails p : productDetails)
                            if (p.b().equals("eraser_1"))
                                bp = p;
                        break;
                    case 7:
                        for (ProductDetails p : productDetails)
                            if (p.b().equals("eraser_2"))
                                bp = p;
                        break;
                    case 8:
                        for (ProductDetails p : productDetails)
                            if (p.b().equals("eraser_3"))
                                bp = p;
                        break;
                    case 9:
                        for (ProductDetails p : productDetails)
                            if (p.b().equals("combo_1"))
                                bp = p;
                        break;
                    case 10:
                        for (ProductDetails p : productDetails)
                            if (p.b().equals("combo_2"))
                            {

                                bp = p;
                            }
                        break;
                    case 11:
                        for (ProductDetails p : productDetails)
                            if (p.b().equals("combo_3"))
                                bp = p;
                        break;
                }
                // The store answers on its own thread; the flow and its toast belong on the main one.
                ProductDetails chosen = bp;
                new Handler(Looper.getMainLooper()).post(() -> launchBillingFlow(chosen));
            }
        }
        else{
            // A failed or empty result shows the unavailable toast, posted because this runs
            // inside the billing callback.
            new Handler(Looper.getMainLooper()).post(this::showBillingUnavailableToast);
        }
    }
    private void showBillingUnavailableToast(){
        Toast.makeText(this, "Google billing not available right now. Please try again later.", Toast.LENGTH_SHORT).show();
    }
    /**
     * Always asks for all twelve ids as "inapp", whatever buyIndex is, and hands buyIndex through
     * to onProductsQueried. The order of this list defines the index numbering used by both
     * switches.
     */
    public void queryProductDetails(int buyIndex){

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.a()
                        .b(
                                ImmutableList.E(
                                        QueryProductDetailsParams.Product.a()
                                                .b("tracer_1")
                                                .c("inapp")
                                                .a(),
                                        QueryProductDetailsParams.Product.a()
                                                .b("tracer_2")
                                                .c("inapp")
                                                .a(),
                                        QueryProductDetailsParams.Product.a()
                                                .b("tracer_3")
                                                .c("inapp")
                                                .a(),
                                        QueryProductDetailsParams.Product.a()
                                                .b("denser_1")
                                                .c("inapp")
                                                .a(),
                                        QueryProductDetailsParams.Product.a()
                                                .b("denser_2")
                                                .c("inapp")
                                                .a(),
                                        QueryProductDetailsParams.Product.a()
                                                .b("denser_3")
                                                .c("inapp")
                                                .a(),
                                        QueryProductDetailsParams.Product.a()
                                                .b("eraser_1")
                                                .c("inapp")
                                                .a(),
                                        QueryProductDetailsParams.Product.a()
                                                .b("eraser_2")
                                                .c("inapp")
                                                .a(),
                                        QueryProductDetailsParams.Product.a()
                                                .b("eraser_3")
                                                .c("inapp")
                                                .a(),
                                        QueryProductDetailsParams.Product.a()
                                                .b("combo_1")
                                                .c("inapp")
                                                .a(),
                                        QueryProductDetailsParams.Product.a()
                                                .b("combo_2")
                                                .c("inapp")
                                                .a(),
                                        QueryProductDetailsParams.Product.a()
                                                .b("combo_3")
                                                .c("inapp")
                                                .a()
                                )
                        )
                        .a();
        billingClient.d(queryProductDetailsParams, (billingResult, list) -> {
            // The index is captured by the lambda, so the purchase the caller asked for survives
            // the round trip to the store.
            onProductsQueried(buyIndex,billingResult,list);
        });

    }


    @Override
    public void onResume() {

        super.onResume();

        mFirebaseRemoteConfig.i()
                .b(this, task -> {
                    if (task.o()) {
                        // Logged only; the value is applied whether or not the fetch reported a
                        // change.
                        boolean updated = task.l();
                        Log.d("TAG", "Config params updated: " + updated);
                        adFrequency= mFirebaseRemoteConfig.l("ad_freq");
                        getSharedPreferences("Shooter",MODE_PRIVATE).edit().putLong("ad_freq",adFrequency).apply();
                    }
                });

    }

    @Override
    public void onBackPressed() {
        backPressed =true;
        if(continueBackPressed)
            super.onBackPressed();
    }

    @Override
    public String getPowers() {
        return tracerPowers+","+denserPowers+","+eraserPowers;
    }

    @Override
    public boolean isBackPressed() {
        return backPressed;
    }

    @Override
    public boolean isRewardedAdLoaded() {
        return (rewardedAd!=null);
    }

    @Override
    public void handleAction(String action, int firstParam, int secondParam) {
       Bundle bundle = new Bundle();
       switch (action){

           case "CONTINUE_BACK_PRESS":
               continueBackPressed=true;
               break;
           case "RESET_CONTINUE_BACK_PRESS":
               continueBackPressed=false;
               break;
           case "RESET_BACKPRESSED":
               backPressed=false;
               continueBackPressed=false;
               break;

           case "LEVEL_END":
               level=firstParam;
               streak=secondParam;
               bundle.putString("LEVEL", String.valueOf(firstParam));
               bundle.putString("STREAK", String.valueOf(streak));
               firebaseAnalytics.a("LEVEL_END", bundle);
               // Levels 21–24, 46–49, 71–74 and so on ask for review info; for example, 46 % 25 =
               // 21 asks, but 45 % 25 = 20 does not. requestReviewInfo does any work only while
               // both review fields are null, so the info is requested once per activity.
               if(level%25  >= 21)
                    new Handler(Looper.getMainLooper()).post(this::requestReviewInfo);
               break;

           case "GAME_OVER":
               retries =secondParam;
               bundle.putString("LEVEL", String.valueOf(firstParam));
               bundle.putString("TRIES", String.valueOf(retries));
               firebaseAnalytics.a("GAME_OVER", bundle);
               // The review flow appears only after an earlier LEVEL_END has loaded review info.
               // Since reviewInfo is kept, every later game over posts it again.
               if(reviewInfo!=null && reviewManager!=null)
                   new Handler(Looper.getMainLooper()).post(this::launchReviewFlow);
               break;

           case "EARNED_POWER":
               // A secondParam of 0, 1 or 2 grants a tracer, denser or eraser; any other value
               // grants nothing. The grant is posted because it shows a toast.
               if(secondParam ==0)
               {

             new Handler(Looper.getMainLooper()).post(()->onTracerEarned(bundle));
               }
               else if(secondParam ==1)
               {
                   new Handler(Looper.getMainLooper()).post(()->onDenserEarned(bundle));
               }
               else if(secondParam ==2)
               {
                   new Handler(Looper.getMainLooper()).post(()->onEraserEarned(bundle));
               }
               break;


           case "USE_BALL_TRACE":
               // Each use branch posts its method, which shows a toast, decrements the count,
               // persists it and logs the event.
               new Handler(Looper.getMainLooper()).post(()->useBallTrace(bundle));
               break;

           case "USE_DENSER":
               new Handler(Looper.getMainLooper()).post(()->useBallDenser(bundle));
               break;
           case "USE_ERASER":
              new Handler(Looper.getMainLooper()).post(()->useBallEraser(bundle));
               break;

           case "SHOW_REWARDED_AD":
               bundle.putString("LEVEL", String.valueOf(level));

               // A secondParam of 0 to 3 picks tracer, denser, eraser or streak. If no ad is held,
               // the click only starts a load, and the game has to offer the reward again once
               // isRewardedAdLoaded returns true.
               if(secondParam==0){
                   firebaseAnalytics.a("GETBALLTRACE_REWRD_CLKED",bundle);
                   if(rewardedAd!=null)
                       new Handler(Looper.getMainLooper()).post(this::showTracerRewardAd);
                   else
                       new Handler(Looper.getMainLooper()).post(this::loadRewardedAd);
               }
               else  if(secondParam==1){
                   firebaseAnalytics.a("GET_DENSER_REWRD_CLKED",bundle);
                   if(rewardedAd!=null)
                       new Handler(Looper.getMainLooper()).post(this::showDenserRewardAd);
                   else
                       new Handler(Looper.getMainLooper()).post(this::loadRewardedAd);
               }
               else  if(secondParam==2){
                   firebaseAnalytics.a("GET_ERASER_REWRD_CLKED",bundle);
                   if(rewardedAd!=null)
                       new Handler(Looper.getMainLooper()).post(this::showEraserRewardAd);
                   else
                       new Handler(Looper.getMainLooper()).post(this::loadRewardedAd);
               }
               else  if(secondParam==3){
                   firebaseAnalytics.a("RETAIN_STREAK_REWRD_CLKED",bundle);
                   if(rewardedAd!=null)
                       new Handler(Looper.getMainLooper()).post(this::showRetainStreakRewardAd);
                   else
                       new Handler(Looper.getMainLooper()).post(this::loadRewardedAd);
               }
              break;

           case "SHOW_FULLSCREEN_AD":
                // Needs both a loaded interstitial and a remove_ad flag that is not set.
                if(interstitialAd!=null && !getSharedPreferences("Shooter",MODE_PRIVATE).getBoolean("remove_ad",false)){
                   new Handler(Looper.getMainLooper()).post(this::showInterstitialAd);
               }
               break;

           case "BUY_POWER":
               // The try covers only the post call. purchasePower runs later on the main looper,
               // outside this handler.
               try{
                   new Handler(Looper.getMainLooper()).post(()->purchasePower(secondParam));
                }catch (Exception e){
                   e.printStackTrace();
               }
               break;
           case "LOAD_REWARDED_AD":
               // A load is skipped when an ad is already held, so repeated requests do not replace
               // a ready ad.
               if(rewardedAd==null)
                   new Handler(Looper.getMainLooper()).post(this::loadRewardedAd);
               break;
       }
    }
    /**
     * A null bp means the index had no matching product in the cached details, so the user sees
     * the toast and nothing is launched. Otherwise the single product is wrapped in flow params
     * and handed to the billing client together with this activity.
     */
    public void launchBillingFlow(ProductDetails bp){
        if(bp==null){
            Toast.makeText(this, "Google billing not available right now. Please try again later", Toast.LENGTH_SHORT).show();
            return;
        }
        ImmutableList productDetailsParamsList =
                ImmutableList.D(
                        BillingFlowParams.ProductDetailsParams.a()
                                .b(bp)
                                .a()
                );

        BillingFlowParams billingFlowParams = BillingFlowParams.a()
                .b(productDetailsParamsList)
                .a();
        billingClient.b(this, billingFlowParams);

    }

    /**
     * The product ids are captured before consuming. Powers are granted only inside the consume
     * listener, so a consume result other than a b() of 0 grants nothing.
     */
    void handlePurchase(Purchase p){

        List<String> products = p.b();


        ConsumeParams consumeParams =
                ConsumeParams.b()
                        .b(p.c())
                        .a();

        ConsumeResponseListener listener = (billingResult, s) -> grantPurchasedPowers(products,billingResult,s);

        billingClient.a(consumeParams, listener);
    }

    /**
     * The else-if chain grants only the first matching id, in catalogue order. For example,
     * combo_2 on counts of 0,0,0 gives 30,20,12, which is stored as "30,20,12". An id outside the
     * list grants nothing and leaves remove_ad untouched.
     */
    private void grantPurchasedPowers(List<String> products, BillingResult billingResult, String s) {
        if(billingResult.b()==0){
            // Every known pack also removes the ads
            boolean adsRemoved = true;
            if(products.contains("tracer_1")){
                tracerPowers+=10;
            }else if(products.contains("tracer_2")){
                tracerPowers+=25;
            }
            else if(products.contains("tracer_3")){
                tracerPowers+=52;
            }
            else if(products.contains("denser_1")){
                denserPowers+=6;
            }
            else if(products.contains("denser_2")){
                denserPowers+=15;
            }
            else if(products.contains("denser_3")){
                denserPowers+=32;
            }
            else if(products.contains("eraser_1")){
                eraserPowers+=3;
            }
            else if(products.contains("eraser_2")){
                eraserPowers+=8;
            }
            else if(products.contains("eraser_3")){
                eraserPowers+=20;
            }
            else if(products.contains("combo_1")){
                tracerPowers+=10;
                denserPowers+=6;
                eraserPowers+=3;
            }
            else if(products.contains("combo_2")){
                tracerPowers+=30;
                denserPowers+=20;
                eraserPowers+=12;
            }
            else if(products.contains("combo_3")){
                tracerPowers+=99;
                denserPowers+=99;
                eraserPowers+=99;
            }
            else{
                adsRemoved=false;
            }
            if(adsRemoved){
            SharedPreferences.Editor editor = getSharedPreferences("Shooter",MODE_PRIVATE).edit();
                editor.putBoolean("remove_ad",true);
                editor.apply();
                hideBannerAd();}
            // The counts are written even when no id matched, which leaves them unchanged.
            getSharedPreferences("Shooter",MODE_PRIVATE).edit().putString("powers",(tracerPowers+","+denserPowers+","+eraserPowers)).apply();

            // apply updates the in-memory preferences at once, so this read already sees a flag
            // set just above. The toast therefore appears whenever remove_ad is true, including
            // for a purchase that matched no id if ads were removed earlier.
            if(getSharedPreferences("Shooter",MODE_PRIVATE).getBoolean("remove_ad",false)){
                    new Handler(Looper.getMainLooper()).post(this::showPurchaseSuccessToast);
                    hideBannerAd();
            }
        }
    }
    private void showPurchaseSuccessToast(){
        Toast.makeText(this, "Purchased successfully. Added the powers to your account", Toast.LENGTH_SHORT).show();
    }
    /**
     * With no cached details, it queries with the index, and onProductsQueried picks the product
     * and launches the flow when the answer arrives. Otherwise it maps the index exactly as that
     * method does and launches the flow directly, since it already runs on the main looper.
     */
    private  void  purchasePower(int index){
        if(productDetails==null) {
            queryProductDetails(index);
            return;
        }
        ProductDetails bp = null;
        switch (index){
            case 0:
               for(ProductDetails p : productDetails)
                   if(p.b().equals("tracer_1"))
                       bp=p;
               break;
            case 1:
                for(ProductDetails p : productDetails)
                    if(p.b().equals("tracer_2"))
                        bp=p;
                break;
            case 2:
                for(ProductDetails p : productDetails)
                    if(p.b().equals("tracer_3"))
                        bp=p;
                break;
          case 3:
                for(ProductDetails p : productDetails)
                    if(p.b().equals("denser_1"))
                        bp=p;
                break;
            case 4:
                for(ProductDetails p : productDetails)
                    if(p.b().equals("denser_2"))
                        bp=p;
                break;
            case 5:
                for(ProductDetails p : productDetails)
                    if(p.b().equals("denser_3"))
                        bp=p;
                break;
            case 6:
                for(ProductDetails p : productDetails)
                    if(p.b().equals("eraser_1"))
                        bp=p;
                break;
            case 7:
                for(ProductDetails p : productDetails)
                    if(p.b().equals("eraser_2"))
                        bp=p;
                break;
            case 8:
                for(ProductDetails p : productDetails)
                    if(p.b().equals("eraser_3"))
                        bp=p;
                break;
            case 9:
                for(ProductDetails p : productDetails)
                    if(p.b().equals("combo_1"))
                        bp=p;
                break;
            case 10:
                for(ProductDetails p : productDetails)
                    if(p.b().equals("combo_2"))
                    {

                    bp=p;
                    }
                break;
            case 11:
                for(ProductDetails p : productDetails)
                    if(p.b().equals("combo_3"))
                        bp=p;
                break;
        }
        launchBillingFlow(bp);
    }




   /**
    * Consumes one tracer, persists the counts and logs the event with level and streak.
    */
   private void useBallTrace(Bundle bundle){
       Toast.makeText(this, "Tracer activated.", Toast.LENGTH_SHORT).show();
       bundle.putString("LEVEL", String.valueOf(level));
       bundle.putString("STREAK", String.valueOf(streak));
       tracerPowers--;
       getSharedPreferences("Shooter",MODE_PRIVATE).edit().putString("powers",(tracerPowers+","+denserPowers+","+eraserPowers)).apply();
       firebaseAnalytics.a("USE_BALL_TRACE",bundle);

       // Shows the long usage hint only on the first tracer use ever, because the persisted count
       // keeps it from repeating after a restart.
       if(tipShownCount <1){
           Toast.makeText(this, "Drag the ball and tap on the screen while dragging to trace ball", Toast.LENGTH_LONG).show();
           tipShownCount++;
           getSharedPreferences("Shooter",MODE_PRIVATE).edit().putInt("TIP_SHOWN_COUNT", tipShownCount).apply();
       }
   }
   private void useBallDenser(Bundle bundle){
       Toast.makeText(this, "Denser activated.", Toast.LENGTH_SHORT).show();
       bundle.putString("LEVEL", String.valueOf(level));
       bundle.putString("STREAK", String.valueOf(streak));
       denserPowers--;
       getSharedPreferences("Shooter",MODE_PRIVATE).edit().putString("powers",(tracerPowers+","+denserPowers+","+eraserPowers)).apply();
       firebaseAnalytics.a("USE_BALL_DENSER",bundle);

   }
   private void useBallEraser(Bundle bundle){
       Toast.makeText(this, "Eraser activated.", Toast.LENGTH_SHORT).show();
       bundle.putString("LEVEL", String.valueOf(level));
       bundle.putString("STREAK", String.valueOf(streak));
       eraserPowers--;
       getSharedPreferences("Shooter",MODE_PRIVATE).edit().putString("powers",(tracerPowers+","+denserPowers+","+eraserPowers)).apply();
       firebaseAnalytics.a("USE_BALL_ERASER",bundle);
   }

   /**
    * Creates the review manager and requests review info only on the first call.
    * onReviewInfoLoaded receives the task.
    */
   private void requestReviewInfo(){
        if(reviewManager==null &&reviewInfo==null){
            reviewManager = ReviewManagerFactory.a(this);
            Task<ReviewInfo> task = reviewManager.b();
            task.d(this::onReviewInfoLoaded);
        }
   }
    /**
     * When o() returns true, the value from l() becomes reviewInfo, which GAME_OVER checks before
     * launching the review flow. Otherwise only an error is logged, and because reviewManager is
     * already set, requestReviewInfo never asks again.
     */
    private void onReviewInfoLoaded(Task<ReviewInfo> task){
        if(task.o()){
            reviewInfo = task.l();
            firebaseAnalytics.a("REVIEW_TASK_LOADED",null);
        }
        else{
            Log.e("ERROR","ERROR in review task");
        }
    }
    /**
     * This is posted only when both review fields are non-null.
     */
    private void launchReviewFlow(){
        firebaseAnalytics.a("REVIEW_FLOW_LANUCHED",null);
        reviewManager.a(this,reviewInfo);
   }


    /**
     * A replacement is requested right after showing. The e() callback on the shown ad also clears
     * the field, so SHOW_FULLSCREEN_AD skips until a new ad is stored.
     */
    private void showInterstitialAd(){
        interstitialAd.e(this);
        loadInterstitialAd();
    }

    /**
     * a() clears the field on a load error. b() stores the ad and attaches callbacks that log
     * click, failure, impression and content events, each tagged with the current retries.
     */
    public void loadInterstitialAd() {

        AdRequest adRequest = new AdRequest.Builder().c();
        InterstitialAd.b(this,"YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void a(LoadAdError loadError) {
                        Log.i("ADS", loadError.c());
                        interstitialAd = null;
                        Bundle bundle = new Bundle();
                        bundle.putString("TRIES", String.valueOf(retries));
                        firebaseAnalytics.a("FULLSCREEN_AD_FAILED",bundle);
                    }

                    @Override
                    public void b(InterstitialAd ad) {
                        interstitialAd = ad;
                        Bundle bundle = new Bundle();
                        bundle.putString("TRIES", String.valueOf(retries));
                        firebaseAnalytics.a("FULLSCREEN_AD_FULLSCREEN_LOADED",bundle);
                        interstitialAd.c(new FullScreenContentCallback() {
                            @Override
                            public void a() {
                                Log.d("TAG", "Ad was clicked.");
                                Bundle bundle = new Bundle();
                                bundle.putString("TRIES", String.valueOf(retries));
                                firebaseAnalytics.a("FULLSCREEN_AD_CLICKED",bundle);
                            }

                            @Override
                            public void b() {
                                Log.d("TAG", "The ad was dismissed.");
                            }

                            @Override
                            public void c(AdError adError) {
                                Log.d("TAG", "The ad failed to show.");
                                Bundle bundle = new Bundle();
                                bundle.putString("TRIES", String.valueOf(retries));
                                firebaseAnalytics.a("FULLSCREEN_AD_FULLSCREEN_FAILED",bundle);
                            }

                            @Override
                            public void d() {
                                Log.d("TAG", "Ad recorded an impression.");
                                Bundle bundle = new Bundle();
                                bundle.putString("TRIES", String.valueOf(retries));
                                firebaseAnalytics.a("FULLSCREEN_AD_IMPRESSION",bundle);
                            }

                            @Override
                            public void e() {
                                // Clearing the field stops the same ad from being offered again by
                                // SHOW_FULLSCREEN_AD.
                                interstitialAd = null;
                                Log.d("TAG", "The ad was shown.");
                                Bundle bundle = new Bundle();
                                bundle.putString("TRIES", String.valueOf(retries));
                                firebaseAnalytics.a("FULLSCREEN_AD_FULLSCREEN_CONTENT",bundle);
                            }
                        });
                    }
                });
    }
    /**
     * This is only posted when rewardedAd was non-null at the time of the request.
     */
    private void showTracerRewardAd(){
        rewardedAd.d(this, rewardItem -> {
            onTracerRewardEarned(rewardItem);
        });

    }
    /**
     * Grants exactly one tracer whatever the rewardItem holds, persists it, logs the event and
     * asks for the next ad.
     */
    private void onTracerRewardEarned(RewardItem rewardItem){
        Log.d("TAG", "The user earned the reward.");
        tracerPowers++;
        getSharedPreferences("Shooter",MODE_PRIVATE).edit().putString("powers",(tracerPowers+","+denserPowers+","+eraserPowers)).apply();
        Bundle bundle = new Bundle();
        bundle.putString("LEVEL", String.valueOf(level));
        firebaseAnalytics.a("GETBALLTRACE_REWRD_EARNED",bundle);
        loadRewardedAd();
    }

    private void showDenserRewardAd(){
        rewardedAd.d(this, rewardItem -> {
            onDenserRewardEarned(rewardItem);
        });

    }
    private void onDenserRewardEarned(RewardItem rewardItem){

            Log.d("TAG", "The user earned the reward.");
            denserPowers++;
            getSharedPreferences("Shooter",MODE_PRIVATE).edit().putString("powers",(tracerPowers+","+denserPowers+","+eraserPowers)).apply();
            Bundle bundle = new Bundle();
            bundle.putString("LEVEL", String.valueOf(level));
            firebaseAnalytics.a("GET_DENSER_REWRD_EARNED",bundle);
            loadRewardedAd();
    }

    private void showEraserRewardAd(){
        rewardedAd.d(this, rewardItem -> {
            onEraserRewardEarned(rewardItem);
        });

    }
    private void onEraserRewardEarned(RewardItem rewardItem){

        Log.d("TAG", "The user earned the reward.");
        eraserPowers++;
        getSharedPreferences("Shooter",MODE_PRIVATE).edit().putString("powers",(tracerPowers+","+denserPowers+","+eraserPowers)).apply();
        Bundle bundle = new Bundle();
        bundle.putString("LEVEL", String.valueOf(level));
        firebaseAnalytics.a("GET_ERASER_REWRD_EARNED",bundle);
        loadRewardedAd();

    }

    private void showRetainStreakRewardAd(){
        rewardedAd.d(this, rewardItem -> {
            onRetainStreakRewardEarned(rewardItem);
        });

    }
    /**
     * No streak value is changed here; it only records the event and reloads the ad.
     */
    private void onRetainStreakRewardEarned(RewardItem rewardItem){

        Log.d("TAG", "The user earned the reward.");
        Bundle bundle = new Bundle();
        bundle.putString("LEVEL", String.valueOf(level));
        firebaseAnalytics.a("RETAIN_STREAK_REWRD_EARNED",bundle);
        loadRewardedAd();

    }
    /**
     * On a load error, a() clears the field. On success, b() stores the ad and attaches callbacks.
     * Dismissal clears the field and reloads, while a failure to show only clears it, so the next
     * SHOW_REWARDED_AD request starts the load.
     */
    public void loadRewardedAd() {

        AdRequest adRequest = new AdRequest.Builder().c();

        RewardedAd.b(this,"YOUR_REWARDED_AD_UNIT_ID", adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void a(LoadAdError loadAdError) {
                        Log.d("TAG", loadAdError.toString());
                        rewardedAd = null;
                    }

                    @Override
                    public void b(RewardedAd ad) {
                        rewardedAd =ad;
                        Log.d("TAG", "Ad was loaded.");

                        rewardedAd.c(new FullScreenContentCallback() {
                            @Override
                            public void a() {
                                Log.d("TAG", "Ad was clicked.");
                                Bundle bundle = new Bundle();
                                bundle.putString("LEVEL", String.valueOf(level));
                                firebaseAnalytics.a("VIEW_REWARD_AD_CLICKED",bundle);
                            }

                            @Override
                            public void b() {
                                Log.d("TAG", "Ad dismissed fullscreen content.");
                                // Clearing on dismissal means a used ad is never shown twice, and
                                // isRewardedAdLoaded reports false until the reload finishes.
                                rewardedAd = null;
                                loadRewardedAd();
                            }

                            @Override
                            public void c(AdError adError) {
                                Log.e("TAG", "Ad failed to show fullscreen content.");
                                rewardedAd = null;
                            }

                            @Override
                            public void d() {
                                Log.d("TAG", "Ad recorded an impression.");
                                Bundle bundle = new Bundle();
                                bundle.putString("LEVEL", String.valueOf(level));
                                firebaseAnalytics.a("VIEW_REWARD_AD_IMPRESSION",bundle);
                            }

                            @Override
                            public void e() {
                                Log.d("TAG", "Ad showed fullscreen content.");
                            }
                        });
                    }
                });
    }

}
