/*
 * Hosts the libGDX BouncerGame under a top banner ad and acts as the game's platform bridge: the
 * game sends events through postMessage and reads state through the getter methods. Three power
 * counters (tracer, denser, eraser) are kept in memory and mirrored to the "Shooter" preferences
 * as a "tracer,denser,eraser" string; game events, rewarded ads and Play Billing purchases change
 * them. A purchase runs purchasePower, then getProductDetails when needed, then inAppPurchase; the
 * result arrives in purchaseListener, then acknowledgePurchase consumes it and
 * grantPurchasedPowers adds the powers. Rewarded and interstitial ads are reloaded after use, and
 * the remote "ad_freq" value is fetched on every resume. Work that touches views, toasts or ads is
 * posted to the main Looper.
 */
package com.seltaza.bouncer;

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

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import com.google.common.collect.ImmutableList;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import com.google.android.gms.tasks.Task;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidLauncher extends AndroidApplication implements PlatformBridge, PurchasesUpdatedListener {
	/**
	 * The counters are static, so every instance of the activity shares them. onCreate overwrites
	 * all three from preferences, so this starting value of 1 only lasts until the first onCreate.
	 */
	private static int eraserCount = 1;
	private static int tracerCount;
	private static int denserCount;
	/**
	 * Null means no rewarded ad is ready. isRewardAdReady reports this, and postMessage uses it to
	 * choose between showing an ad and starting a load.
	 */
	private RewardedAd rewardedAd;
	/**
	 * level and streak come from the last LEVEL_END message and are attached to the analytics
	 * events of earned and used powers.
	 */
	private int level = 0;
	private int streak = 0;
	private FirebaseAnalytics analytics;
	private InterstitialAd interstitialAd;
	private FirebaseRemoteConfig remoteConfig;
	private AdView bannerAd;
	/**
	 * Set by onBackPressed and read by the game through isBackPressed. Only the RESET_BACKPRESSED
	 * message clears it.
	 */
	private boolean backPressed = false;
	/**
	 * While true, onBackPressed also passes the press to the system. The CONTINUE_BACK_PRESS
	 * message sets it and both reset messages clear it.
	 */
	private boolean continueBackPressed = false;
	/**
	 * Read from preferences (default 5) in onCreate and handed to BouncerGame when it is built. A
	 * later remote-config update changes this field and the stored value, but a running game keeps
	 * the number it was built with.
	 */
	private long adFrequency = 5;
	private ReviewManager reviewManager;
	private ReviewInfo reviewInfo;
	/**
	 * Persisted under TIP_SHOWN_COUNT, so useTracer shows its drag tip only once across launches.
	 */
	private int tipShownCount = 0;
	/**
	 * Holds param2 of the last GAME_OVER message and is attached to every interstitial analytics
	 * event.
	 */
	private int tries = 0;
	private BillingClient billingClient;
	/**
	 * Stays null until a product-details query succeeds. purchasePower treats null as a signal to
	 * query first.
	 */
	private List<ProductDetails> productDetails;
	/**
	 * Maps each returned product id to its formatted one-time price. getInAppProducts hands it to
	 * the game as a JSON string.
	 */
	private JSONObject productsJson;

	public void toastMessage(String message, int duration) {

	}

	/**
	 * Queries all twelve in-app product ids. The tag passes unchanged to onProductDetailsLoaded:
	 * -1 (from onCreate) only caches details and prices, and 0 to 11 also starts buying the
	 * matching product once details arrive.
	 */
	public void getProductDetails(final int tag) {
		QueryProductDetailsParams queryProductDetailsParams =
				QueryProductDetailsParams.newBuilder()
						.setProductList(
								ImmutableList.of(
										QueryProductDetailsParams.Product.newBuilder().setProductId("tracer_1").setProductType("inapp").build(),
										QueryProductDetailsParams.Product.newBuilder().setProductId("tracer_2").setProductType("inapp").build(),
										QueryProductDetailsParams.Product.newBuilder().setProductId("tracer_3").setProductType("inapp").build(),
										QueryProductDetailsParams.Product.newBuilder().setProductId("denser_1").setProductType("inapp").build(),
										QueryProductDetailsParams.Product.newBuilder().setProductId("denser_2").setProductType("inapp").build(),
										QueryProductDetailsParams.Product.newBuilder().setProductId("denser_3").setProductType("inapp").build(),
										QueryProductDetailsParams.Product.newBuilder().setProductId("eraser_1").setProductType("inapp").build(),
										QueryProductDetailsParams.Product.newBuilder().setProductId("eraser_2").setProductType("inapp").build(),
										QueryProductDetailsParams.Product.newBuilder().setProductId("eraser_3").setProductType("inapp").build(),
										QueryProductDetailsParams.Product.newBuilder().setProductId("combo_1").setProductType("inapp").build(),
										QueryProductDetailsParams.Product.newBuilder().setProductId("combo_2").setProductType("inapp").build(),
										QueryProductDetailsParams.Product.newBuilder().setProductId("combo_3").setProductType("inapp").build()
								))
						.build();

		billingClient.queryProductDetailsAsync(
				queryProductDetailsParams,
				(billingResult, productDetailsList) -> onProductDetailsLoaded(tag, billingResult, productDetailsList)
		);

	}

	/**
	 * Consumes the purchase token rather than only acknowledging it, so the same product can be
	 * bought again. Purchases that are not yet PURCHASED, such as pending ones, return early and
	 * are neither consumed nor granted.
	 */
	void acknowledgePurchase(final Purchase purchase) {
		if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
			return;
		}
		// The product ids are captured before the asynchronous consume, so the callback can decide
		// which powers to grant.
		List<String> products = purchase.getProducts();
		ConsumeParams acknowledgePurchaseParams =
				ConsumeParams.newBuilder()
						.setPurchaseToken(purchase.getPurchaseToken())
						.build();
			ConsumeResponseListener acknowledgePurchaseResponseListener =
					(billingResult, purcToken) -> grantPurchasedPowers(products, billingResult, purcToken);

		billingClient.consumeAsync(
				acknowledgePurchaseParams,
				acknowledgePurchaseResponseListener);
	}

	/**
	 * GONE removes the banner's space from the RelativeLayout, not just its pixels.
	 */
	private void hideBannerAd(){
		bannerAd.setVisibility(View.GONE);
	}

	/**
	 * Callers check that interstitialAd is non-null first; postMessage does. Loading starts right
	 * after show, and onAdShowedFullScreenContent clears the field for the ad just shown.
	 */
	private void showInterstitialAd(){
		interstitialAd.show(AndroidLauncher.this);
		loadInterstitialAd();
	}

	/**
	 * Runs at most once per activity. reviewManager is assigned synchronously before the request,
	 * so later calls skip even when the request fails and reviewInfo stays null.
	 */
	private void prepareReview(){
		if (reviewManager == null && reviewInfo == null) {
			ReviewManager manager = ReviewManagerFactory.create(this);
			reviewManager = manager;
			Task<ReviewInfo> request = manager.requestReviewFlow();
			request.addOnCompleteListener(task -> {
				onReviewInfoLoaded(task);

			});
		}
	}

	/**
	 * A successful result stores reviewInfo. Together with reviewManager, this lets GAME_OVER
	 * start the review flow.
	 */
	private void onReviewInfoLoaded(Task<ReviewInfo> task){
		if(task.isSuccessful()) {
			// We can get the ReviewInfo object
			reviewInfo = task.getResult();
			//Log Analytics
			analytics.logEvent("REVIEW_TASK_LOADED", null);
		} else {
			Log.e("ERROR", "ERROR in review task");
		}
	}

	/**
	 * Needs both reviewManager and reviewInfo to be non-null; GAME_OVER checks this before posting
	 * the call.
	 */
	private void requestReview(){
		analytics.logEvent("REVIEW_FLOW_LANUCHED", null);
		reviewManager.launchReviewFlow(this, reviewInfo);
	}

	/**
	 * Tags 0 to 11 follow the order of the query list: 0–2 are tracer_1..3, 3–5 are denser_1..3,
	 * 6–8 are eraser_1..3 and 9–11 are combo_1..3. For example, tag 7 selects eraser_2. If details
	 * were never loaded, this only starts the query, and onProductDetailsLoaded resumes the
	 * purchase with the same tag.
	 */
	private void purchasePower(int tag){
		if(productDetails==null) {
			getProductDetails(tag);
		}else{
			ProductDetails product = null;
			switch(tag){
				case 0:
					for(ProductDetails productDetail: productDetails){
						if(productDetail.getProductId().equals("tracer_1")){
							product = productDetail;
							break;
						}
					}
					break;
				case 1:
					for(ProductDetails productDetail: productDetails){
						if(productDetail.getProductId().equals("tracer_2")){
							product = productDetail;
							break;
						}
					}
					break;
				case 2:
					for(ProductDetails productDetail: productDetails){
						if(productDetail.getProductId().equals("tracer_3")){
							product = productDetail;
							break;
						}
					}
					break;
				case 3:
					for(ProductDetails productDetail: productDetails){
						if(productDetail.getProductId().equals("denser_1")){
							product = productDetail;
							break;
						}
					}
					break;
				case 4:
					for(ProductDetails productDetail: productDetails){
						if(productDetail.getProductId().equals("denser_2")){
							product = productDetail;
							break;
						}
					}
					break;
				case 5:
					for(ProductDetails productDetail: productDetails){
						if(productDetail.getProductId().equals("denser_3")){
							product = productDetail;
							break;
						}
					}
					break;
				case 6:
					for(ProductDetails productDetail: productDetails){
						if(productDetail.getProductId().equals("eraser_1")){
							product = productDetail;
							break;
						}
					}
					break;
				case 7:
					for(ProductDetails productDetail: productDetails){
						if(productDetail.getProductId().equals("eraser_2")){
							product = productDetail;
							break;
						}
					}
					break;
				case 8:
					for(ProductDetails productDetail: productDetails){
						if(productDetail.getProductId().equals("eraser_3")){
							product = productDetail;
							break;
						}
					}
					break;
				case 9:
					for(ProductDetails productDetail: productDetails){
						if(productDetail.getProductId().equals("combo_1")){
							product = productDetail;
							break;
						}
					}
					break;
				case 10:
					for(ProductDetails productDetail: productDetails){
						if(productDetail.getProductId().equals("combo_2")){
							product = productDetail;
							break;
						}
					}
					break;
				case 11:
					for(ProductDetails productDetail: productDetails){
						if(productDetail.getProductId().equals("combo_3")){
							product = productDetail;
							break;
						}
					}
					break;
			}
			// An out-of-range tag, or an id the store did not return, leaves product null, and
			// inAppPurchase then shows the billing-unavailable toast.
			inAppPurchase(product);
		}
	}

	/**
	 * param is the Bundle created in postMessage. Level and streak are filled in here, on the main
	 * thread, when the posted call runs.
	 */
	private void earnEraser(Bundle param){
		Toast.makeText(this, "You earned one eraser.", Toast.LENGTH_SHORT).show();
		param.putString("LEVEL", String.valueOf(level));
		param.putString("STREAK", String.valueOf(streak));
		eraserCount++;
		// The whole triple is rewritten in the order tracer, denser, eraser. This order must match
		// the parsing in onCreate and getBallPowersCount, or counts would swap on the next launch.
		getSharedPreferences("Shooter", MODE_PRIVATE).edit().putString("powers", tracerCount + "," + denserCount + "," + eraserCount).apply();
		analytics.logEvent("EARNED_ERASER", param );
	}

	/**
	 * Same steps as earnEraser, applied to the denser counter.
	 */
	private void earnDenser(Bundle param){
		Toast.makeText(this,"You earned one denser.", Toast.LENGTH_SHORT).show();
		param.putString("LEVEL", String.valueOf(level));
		param.putString("STREAK", String.valueOf(streak));
		denserCount++;
		getSharedPreferences("Shooter", MODE_PRIVATE).edit().putString("powers", tracerCount + "," + denserCount + "," + eraserCount).apply();
		analytics.logEvent("EARNED_DENSER", param);
	}

	/**
	 * Same steps as earnEraser, applied to the tracer counter.
	 */
	private void earnTracer(Bundle param){
		Toast.makeText(this, "You earned one tracer.", Toast.LENGTH_SHORT).show();
		param.putString("LEVEL", String.valueOf(level));
		param.putString("STREAK", String.valueOf(streak));
		tracerCount++;
		getSharedPreferences("Shooter", MODE_PRIVATE).edit().putString("powers", tracerCount + "," + denserCount + "," + eraserCount).apply();
		analytics.logEvent("EARNED_TRACER", param);
	}

	/**
	 * Mirrors earnEraser but takes one eraser away and logs a use event.
	 */
	private void useEraser(Bundle param){
		Toast.makeText(this, "Eraser activated.", Toast.LENGTH_SHORT).show();
		param.putString("LEVEL", String.valueOf(level));
		param.putString("STREAK", String.valueOf(streak));
		eraserCount--;
		getSharedPreferences("Shooter", MODE_PRIVATE).edit().putString("powers", tracerCount + "," + denserCount + "," + eraserCount).apply();
		analytics.logEvent("USE_BALL_ERASER", param );
	}

	/**
	 * Mirrors earnDenser but takes one denser away.
	 */
	private void useDenser(Bundle param){
		Toast.makeText(this,"Denser activated.", Toast.LENGTH_SHORT).show();
		param.putString("LEVEL", String.valueOf(level));
		param.putString("STREAK", String.valueOf(streak));
		denserCount--;
		getSharedPreferences("Shooter", MODE_PRIVATE).edit().putString("powers", tracerCount + "," + denserCount + "," + eraserCount).apply();
		analytics.logEvent("USE_BALL_DENSER", param);
	}

	/**
	 * Takes one tracer away and persists the triple, like the other use methods. On the first use
	 * ever, it also shows the drag tip and stores the raised TIP_SHOWN_COUNT.
	 */
	private void useTracer(Bundle param){
		param.putString("LEVEL", String.valueOf(level));
		param.putString("STREAK", String.valueOf(streak));
		tracerCount--;
		getSharedPreferences("Shooter", MODE_PRIVATE).edit().putString("powers", tracerCount + "," + denserCount + "," + eraserCount).apply();
		analytics.logEvent("USE_BALL_TRACE", param );
		Toast.makeText(this, "Tracer activated.", Toast.LENGTH_SHORT).show();
		if(tipShownCount<1){
			Toast.makeText(this, "Drag the ball and tap on the screen while dragging to trace ball", Toast.LENGTH_LONG).show();
			tipShownCount++;
			getSharedPreferences("Shooter", MODE_PRIVATE).edit().putInt("TIP_SHOWN_COUNT", tipShownCount).apply();
		}
	}

	/**
	 * Callers check that rewardedAd is non-null. The streak reward changes no counter; it only
	 * logs and starts loading the next ad.
	 */
	private void showStreakRewardAd(){
		rewardedAd.show(this, rewardItem -> onStreakRewardEarned(rewardItem));
	}

	private void onStreakRewardEarned(RewardItem rewardItem){
		Log.d("TAG", "The user earned the reward.");
		Bundle param = new Bundle();
		param.putString("LEVEL", String.valueOf(level));
		analytics.logEvent("RETAIN_STREAK_REWRD_EARNED", param);
		loadRewardedAd();
	}

	private void showEraserRewardAd(){
		rewardedAd.show(this, rewardItem -> onEraserRewardEarned(rewardItem));
	}

	/**
	 * Runs when the ad SDK reports the reward. It adds one eraser, persists the triple and starts
	 * the next load.
	 */
	private void onEraserRewardEarned(RewardItem rewardItem){
		Log.d("TAG", "The user earned the reward.");
		eraserCount++;
		getSharedPreferences("Shooter", MODE_PRIVATE).edit().putString("powers", tracerCount + "," + denserCount + "," + eraserCount).apply();
		Bundle param = new Bundle();
		param.putString("LEVEL", String.valueOf(level));
		analytics.logEvent("GET_ERASER_REWRD_EARNED", param);
		loadRewardedAd();
	}

	private void showDenserRewardAd(){
		rewardedAd.show(this, rewardItem -> onDenserRewardEarned(rewardItem));
	}

	/**
	 * Same as onEraserRewardEarned, applied to the denser counter.
	 */
	private void onDenserRewardEarned(RewardItem rewardItem){
		Log.d("TAG", "The user earned the reward.");
		denserCount++;
		getSharedPreferences("Shooter", MODE_PRIVATE).edit().putString("powers", tracerCount + "," + denserCount + "," + eraserCount).apply();
		Bundle param = new Bundle();
		param.putString("LEVEL", String.valueOf(level));
		analytics.logEvent("GET_DENSER_REWRD_EARNED", param);
		loadRewardedAd();
	}

	private void showTracerRewardAd(){
		rewardedAd.show(this, rewardItem -> onTracerRewardEarned(rewardItem));
	}

	/**
	 * Same as onEraserRewardEarned, applied to the tracer counter.
	 */
	private void onTracerRewardEarned(RewardItem rewardItem){
		Log.d("TAG", "The user earned the reward.");
		tracerCount++;
		getSharedPreferences("Shooter", MODE_PRIVATE).edit().putString("powers", tracerCount + "," + denserCount + "," + eraserCount).apply();
		Bundle param = new Bundle();
		param.putString("LEVEL", String.valueOf(level));
		analytics.logEvent("GETBALLTRACE_REWRD_EARNED", param);
		loadRewardedAd();
	}

	/**
	 * ad_freq is read after every successful fetch, even when updated is false, because the
	 * activated value may still differ from the stored one. The stored value reaches BouncerGame
	 * only at the next onCreate. A failed fetch leaves both the field and the stored value
	 * unchanged.
	 */
	private void onRemoteConfigFetched(Task<Boolean> task){
		if (task.isSuccessful()) {
			boolean updated = task.getResult();
			Log.d("TAG", "Config params updated: " + updated);

			adFrequency = remoteConfig.getLong("ad_freq");

			getSharedPreferences("Shooter", MODE_PRIVATE).edit().putLong("ad_freq", adFrequency).apply();

		}
	}

	private void onProductDetailsLoaded(int tag, BillingResult billingResult, List<ProductDetails> productDetailsList) {
		// A non-OK response or an empty list keeps any earlier productDetails and productsJson.
		// The toast is posted because this callback does not run on the main thread.
		if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || productDetailsList.size()<=0) {
			new Handler(Looper.getMainLooper()).post(()->showBillingUnavailableToast());
			return;
		}
		// The cached list is replaced as a whole, so later purchasePower calls only see products
		// from this answer.
		productDetails = productDetailsList;
// Process the result.
		productsJson = new JSONObject();
		for(int i=0;i<productDetails.size(); i++){
			try {
				// Each id is stored with its formatted one-time price; these are all in-app
				// products, queried with type "inapp".
				productsJson.put(productDetails.get(i).getProductId(), productDetails.get(i).getOneTimePurchaseOfferDetails().getFormattedPrice());
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
		// Tag -1, from onCreate, stops here after caching. Any tag from 0 up resumes a purchase,
		// using the same tag-to-product mapping as purchasePower.
		if(tag >= 0) {
			ProductDetails product= null;
			switch (tag) {
				case 0:
					for (ProductDetails productDetail : productDetails) {
						if (productDetail.getProductId().equals("tracer_1")) {
							product = productDetail;
							break;
						}
					}
					break;
				case 1:
					for (ProductDetails productDetail : productDetails) {
						if (productDetail.getProductId().equals("tracer_2")) {
							product = productDetail;
							break;
						}
					}
					break;
				case 2:
					for (ProductDetails productDetail : productDetails) {
						if (productDetail.getProductId().equals("tracer_3")) {
							product = productDetail;
							break;
						}
					}
					break;
				case 3:
					for (ProductDetails productDetail : productDetails) {
						if (productDetail.getProductId().equals("denser_1")) {
							product = productDetail;
							break;
						}
					}
					break;
				case 4:
					for (ProductDetails productDetail : productDetails) {
						if (productDetail.getProductId().equals("denser_2")) {
							product = productDetail;
							break;
						}
					}
					break;
				case 5:
					for (ProductDetails productDetail : productDetails) {
						if (productDetail.getProductId().equals("denser_3")) {
							product = productDetail;
							break;
						}
					}
					break;
				case 6:
					for (ProductDetails productDetail : productDetails) {
						if (productDetail.getProductId().equals("eraser_1")) {
							product = productDetail;
							break;
						}
					}
					break;
				case 7:
					for (ProductDetails productDetail : productDetails) {
						if (productDetail.getProductId().equals("eraser_2")) {
							product = productDetail;
							break;
						}
					}
					break;
				case 8:
					for (ProductDetails productDetail : productDetails) {
						if (productDetail.getProductId().equals("eraser_3")) {
							product = productDetail;
							break;
						}
					}
					break;
				case 9:
					for (ProductDetails productDetail : productDetails) {
						if (productDetail.getProductId().equals("combo_1")) {
							product = productDetail;
							break;
						}
					}
					break;
				case 10:
					for (ProductDetails productDetail : productDetails) {
						if (productDetail.getProductId().equals("combo_2")) {
							product = productDetail;
							break;
						}
					}
					break;
				case 11:
					for (ProductDetails productDetail : productDetails) {
						if (productDetail.getProductId().equals("combo_3")) {
							product = productDetail;
							break;
						}
					}
					break;
			}
			// The store answers on its own thread; the flow and its toast belong on the main one.
			ProductDetails chosen = product;
			new Handler(Looper.getMainLooper()).post(()->inAppPurchase(chosen));
		}
	}

	private void showPurchaseSuccessToast(){
		Toast.makeText(this, "Purchased successfully. Added the powers to your account", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Called from the consume callback, so it runs only after the token was consumed, and it
	 * grants nothing unless the consume succeeded. Product ids are checked in a fixed order and
	 * the first match wins. For example, combo_2 adds 30 tracers, 20 densers and 12 erasers.
	 */
	private void grantPurchasedPowers(List<String> products, BillingResult billingResult,String purcToken){
		if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
			return;
		}
		boolean granted = true;
		if (products.contains("tracer_1")) {
			tracerCount += 10;
		} else if (products.contains("tracer_2")) {
			tracerCount += 25;
		} else if (products.contains("tracer_3")) {
			tracerCount += 52;
		} else if (products.contains("denser_1")) {
			denserCount += 6;
		} else if (products.contains("denser_2")) {
			denserCount += 15;
		} else if (products.contains("denser_3")) {
			denserCount += 32;
		} else if (products.contains("eraser_1")) {
			eraserCount += 3;
		} else if (products.contains("eraser_2")) {
			eraserCount += 8;
		} else if (products.contains("eraser_3")) {
			eraserCount += 20;
		} else if (products.contains("combo_1")) {
			tracerCount += 10;
			denserCount += 6;
			eraserCount += 3;
		} else if (products.contains("combo_2")) {
			tracerCount += 30;
			denserCount += 20;
			eraserCount += 12;
		} else if (products.contains("combo_3")) {
			tracerCount += 99;
			denserCount += 99;
			eraserCount += 99;
		} else {
			granted = false;
		}

		// Any known product also removes the ads
		if (granted) {
			// Any recognized product sets the persistent remove_ad flag. onCreate and
			// SHOW_FULLSCREEN_AD both read this flag.
			SharedPreferences.Editor editor = getSharedPreferences("Shooter", MODE_PRIVATE).edit();
			editor.putBoolean("remove_ad", true);
			editor.apply();


			hideBannerAd();
		}
		// The triple is written whether or not a product matched, so preferences always match the
		// in-memory counters.
		getSharedPreferences("Shooter", MODE_PRIVATE).edit().putString("powers", tracerCount + "," + denserCount + "," + eraserCount).apply();
		// The flag is read back from preferences, so it is true if this purchase or any earlier
		// one set it. The success toast then shows even for an unrecognized product once ads were
		// removed before.
		if(getSharedPreferences("Shooter", MODE_PRIVATE).getBoolean("remove_ad", false)){
			new Handler(Looper.getMainLooper()).post(()->showPurchaseSuccessToast());
			hideBannerAd();
		}
	}

	private void showBillingUnavailableToast(){
		Toast.makeText(AndroidLauncher.this, "Google billing not available right now. Please try again later.", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Registered with the billing client through purchaseListener. With OK it consumes each
	 * purchase; a user cancel is silent, and any other code shows an error toast.
	 */
	private void handlePurchasesUpdate(BillingResult billingResult, List<Purchase> purchases){
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
				&& purchases != null) {
			for (Purchase purchase : purchases) {
				acknowledgePurchase(purchase);
			}
		} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
			// Purchase flow cancelled by the user; nothing to report.
		} else {
			Toast.makeText(this, "Some error occured. Please try again", Toast.LENGTH_SHORT).show();
		}
	}

	public AndroidLauncher() {
	}

	/**
	 * True from a successful load until the ad is dismissed or fails to show; both callbacks null
	 * the field.
	 */
	@Override
	public boolean isRewardAdReady() {
		if(rewardedAd==null)
			return false;
		else return true;
	}

	/**
	 * Stays true after a back press until the game sends RESET_BACKPRESSED.
	 */
	@Override
	public boolean isBackPressed() {
		return backPressed;
	}

	/**
	 * Returns null until a product-details query has succeeded; after that it returns a JSON
	 * object of product id to formatted price.
	 */
	@Override
	public String getInAppProducts() {
		if(productsJson!=null) {
			return productsJson.toString();
		}else
			return null;
	}

	/**
	 * Launches a billing flow for one product. The outcome arrives later in purchaseListener, not
	 * as a return value here.
	 */
	public void inAppPurchase(ProductDetails product){
		if(product==null) {
			Toast.makeText(this, "Google billing not available right now. Please try again later", Toast.LENGTH_SHORT).show();
			return;
		}
		ImmutableList productDetailsParamsList =
				ImmutableList.of(
						BillingFlowParams.ProductDetailsParams.newBuilder()
								.setProductDetails(product)
								.build()
				);

// Launch the billing flow
		BillingFlowParams billingFlowParams =
				BillingFlowParams.newBuilder()
						.setProductDetailsParamsList(productDetailsParamsList)
						.build();

		billingClient.launchBillingFlow(this, billingFlowParams);
	}

	/**
	 * Uses the same "tracer,denser,eraser" format that is stored in preferences.
	 */
	@Override
	public String getBallPowersCount() {
		return tracerCount+","+denserCount+","+eraserCount;
	}

	/**
	 * Unknown actions fall through the switch and do nothing. param is shared by the posted calls
	 * for powers, which add level and streak when they run.
	 */
	@Override
	public void postMessage(String action, int param1, int param2) {
		Bundle param = new Bundle();
		switch(action){
			// A review is offered only if a LEVEL_END in the review band already ran prepareReview
			// and its request has completed.
			case "GAME_OVER":
				tries = param2;
				param.putString("LEVEL", String.valueOf(param1));
				param.putString("TRIES",String.valueOf(param2));
				analytics.logEvent("GAME_OVER", param );
				if(reviewInfo!=null && reviewManager!=null){
					new Handler(Looper.getMainLooper()).post(()->requestReview());
				}
				break;
			case "CONTINUE_BACK_PRESS":
				continueBackPressed = true;
				break;
			case "RESET_BACKPRESSED":
				backPressed = false;
				// falls through: resetting back press also resets the continue flag
			case "RESET_CONTINUE_BACK_PRESS":
				continueBackPressed = false;
				break;
			// USE_ERASER, USE_DENSER and USE_BALL_TRACE each post their counter change to the main
			// thread, because the change includes a toast.
			case "USE_ERASER":
				new Handler(Looper.getMainLooper()).post(()->useEraser(param));
				break;
			case "USE_DENSER":
				new Handler(Looper.getMainLooper()).post(()->useDenser(param));
				break;
			case "USE_BALL_TRACE":
				new Handler(Looper.getMainLooper()).post(()->useTracer(param));
				break;
			// param2 picks the reward: 0 tracer, 1 denser, 2 eraser, 3 streak. Without a loaded
			// ad, only a load starts and no reward is given. Other values log nothing and do
			// nothing.
			case "SHOW_REWARDED_AD":
				Bundle rewardParam = new Bundle();
				rewardParam.putString("LEVEL", String.valueOf(level));
				if(param2==0) {
					analytics.logEvent("GETBALLTRACE_REWRD_CLKED", rewardParam);
					if(rewardedAd!=null){
						new Handler(Looper.getMainLooper()).post(()->showTracerRewardAd());
					}else{
						new Handler(Looper.getMainLooper()).post(()->loadRewardedAd());
					}
				}else if(param2==1){
					analytics.logEvent("GET_DENSER_REWRD_CLKED", rewardParam);
					if(rewardedAd!=null){
						new Handler(Looper.getMainLooper()).post(()->showDenserRewardAd());
					}else{
						new Handler(Looper.getMainLooper()).post(()->loadRewardedAd());
					}
				}else if(param2==2){
					analytics.logEvent("GET_ERASER_REWRD_CLKED", rewardParam);
					if(rewardedAd!=null){
						new Handler(Looper.getMainLooper()).post(()->showEraserRewardAd());
					}else{
						new Handler(Looper.getMainLooper()).post(()->loadRewardedAd());
					}
				}else if(param2==3){
					analytics.logEvent("RETAIN_STREAK_REWRD_CLKED", rewardParam);
					if(rewardedAd!=null){
						new Handler(Looper.getMainLooper()).post(()->showStreakRewardAd());
					}else{
						new Handler(Looper.getMainLooper()).post(()->loadRewardedAd());
					}
				}
				break;
			// Skips the request while an ad is already loaded, so a ready ad is not replaced.
			case "LOAD_REWARDED_AD":
				if (rewardedAd==null) {
					new Handler(Looper.getMainLooper()).post(()->loadRewardedAd());
				}
				break;
			case "SHOW_FULLSCREEN_AD":
				// Skipped when ads were removed by a purchase or no interstitial is loaded; the
				// game gets no feedback either way.
				if(interstitialAd!=null && !getSharedPreferences("Shooter", MODE_PRIVATE).getBoolean("remove_ad", false)){
					new Handler(Looper.getMainLooper()).post(()->showInterstitialAd());
				}
				break;
			// param2 uses the same 0/1/2 order as the stored triple: tracer, denser, eraser.
			case "EARNED_POWER":
				if(param2==0) {
					new Handler(Looper.getMainLooper()).post(()->earnTracer(param));
				}
				else if(param2==1) {
					new Handler(Looper.getMainLooper()).post(()->earnDenser(param));
				}
				else if(param2==2) {
					new Handler(Looper.getMainLooper()).post(()->earnEraser(param));
				}
				break;
			case "LEVEL_END":
				level = param1;
				streak = param2;
				//Log Analytics
				param.putString("LEVEL", String.valueOf(param1));
				param.putString("STREAK", String.valueOf(streak));
				analytics.logEvent("LEVEL_END", param );
				// The review band covers the last four levels of each block of 25. For example,
				// level 47 gives 47 % 25 = 22, which qualifies, while level 50 gives 0, which does
				// not.
				if((level%25)>=21){
					new Handler(Looper.getMainLooper()).post(()->prepareReview());
				}
				break;
			case "BUY_POWER":
				// The try covers only posting. An exception inside purchasePower happens later on
				// the main thread and is not caught here.
				try {
					new Handler(Looper.getMainLooper()).post(()->purchasePower(param2));
				}catch (Exception e){
					e.printStackTrace();
				}
				break;
		}
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
				&& purchases != null) {
			for (Purchase purchase : purchases) {
				acknowledgePurchase(purchase);
			}
		}
	}

	/**
	 * This lambda is the listener passed to the billing client in onCreate, so purchase results
	 * reach handlePurchasesUpdate.
	 */
	private final PurchasesUpdatedListener purchaseListener = (billingResult, purchases) -> handlePurchasesUpdate(billingResult, purchases);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Preferences are read before BouncerGame is built, because adFrequency and the counters
		// must be in place when the game starts.
		super.onCreate(savedInstanceState);
		analytics = FirebaseAnalytics.getInstance(this);
		adFrequency = getSharedPreferences("Shooter", MODE_PRIVATE).getLong("ad_freq", 5);
		String powersCount = getSharedPreferences("Shooter", MODE_PRIVATE).getString("powers", "0,0,0");
		String[] splited = powersCount.split(",");
		// The stored string must have three integer parts; a missing or non-numeric part throws
		// here. With nothing stored, "0,0,0" sets every counter to zero.
		tracerCount = Integer.parseInt(splited[0].toString());
		denserCount = Integer.parseInt(splited[1].toString());
		eraserCount = Integer.parseInt(splited[2].toString());
		tipShownCount = getSharedPreferences("Shooter", MODE_PRIVATE).getInt("TIP_SHOWN_COUNT", 0);

		remoteConfig = FirebaseRemoteConfig.getInstance();

		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
				.setMinimumFetchIntervalInSeconds(3600)
				.build();
		remoteConfig.setConfigSettingsAsync(configSettings);

		// XML defaults give ad_freq a value even before any fetch succeeds.
		remoteConfig.setDefaultsAsync(R.xml.remote_config_default);

		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		config.useImmersiveMode = true;
		config.useWakelock = true;

		RelativeLayout layout = new RelativeLayout(this);
		// Window features must be requested before setContentView, which runs later in this
		// method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Remove notification bar
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		View gameView = initializeForView(new BouncerGame(this, adFrequency), config);

		// The banner is added first and gets a generated id, so the game view can be placed below
		// it by that id.
		bannerAd = new AdView(this);
		bannerAd.setAdSize(AdSize.BANNER);
		int bannerViewId = View.generateViewId();
		bannerAd.setId(bannerViewId);
		bannerAd.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");

		RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layout.addView(bannerAd, topParams);

		AdRequest adRequest = new AdRequest.Builder()
				.build();

		// The banner is always added to the layout, but only loads an ad while remove_ad is false.
		if(!getSharedPreferences("Shooter", MODE_PRIVATE).getBoolean("remove_ad", false)){
			bannerAd.loadAd(adRequest);
		}

		RelativeLayout.LayoutParams mainViewParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mainViewParam.addRule(RelativeLayout.BELOW, bannerAd.getId());
		layout.addView(gameView, mainViewParam);

		setContentView(layout);

		// The rewarded ad loads even when ads were removed, because rewards are a separate feature
		// the game opts into.
		loadRewardedAd();

		billingClient = BillingClient.newBuilder(AndroidLauncher.this)
				.setListener(purchaseListener)
				.enablePendingPurchases()
				.build();

		// On setup it consumes owned in-app purchases that are still unconsumed, so they are
		// granted now, then caches product details with tag -1.
		billingClient.startConnection(
				new BillingClientStateListener() {
					@Override
					public void onBillingSetupFinished(BillingResult billingResult) {
						if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
							 billingClient.queryPurchasesAsync(
				             QueryPurchasesParams.newBuilder()
				                   .setProductType("inapp")
				                   .build(),
				     	(billingResult1, list) -> {
									if(billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
										for (Purchase purchase : list) {
											// Each owned purchase goes through the same
											// consume-then-grant path as a fresh one.
											acknowledgePurchase(purchase);
										}
									}
								}
						   );
							getProductDetails(-1);
						}
					}

					@Override
					public void onBillingServiceDisconnected() {
					}
				});

		// When ads were removed, the banner is hidden and no interstitial is loaded, so
		// SHOW_FULLSCREEN_AD finds interstitialAd null.
		if(getSharedPreferences("Shooter", MODE_PRIVATE).getBoolean("remove_ad", false))
			hideBannerAd();
		else
			loadInterstitialAd();
	}

	/**
	 * The field is set only in onAdLoaded. Dismissal nulls it and reloads at once. A failure to
	 * show nulls it without reloading, so the next SHOW_REWARDED_AD or LOAD_REWARDED_AD starts the
	 * load.
	 */
	public void loadRewardedAd(){
		AdRequest adRequest = new AdRequest.Builder()
				.build();
		RewardedAd.load(AndroidLauncher.this, "YOUR_REWARDED_AD_UNIT_ID",
				adRequest, new RewardedAdLoadCallback() {
					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						// Handle the error.
						Log.d("TAG", loadAdError.toString());
						rewardedAd = null;
					}

					@Override
					public void onAdLoaded(RewardedAd ad) {
						rewardedAd = ad;
						Log.d("TAG", "Ad was loaded.");
						rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
							@Override
							public void onAdImpression() {
								// Called when an impression is recorded for an ad.
								Log.d("TAG", "Ad recorded an impression.");
								Bundle param = new Bundle();
								param.putString("LEVEL", String.valueOf(level));
								analytics.logEvent("VIEW_REWARD_AD_IMPRESSION", param);
							}

							@Override
							public void onAdClicked() {
								// Called when ad is clicked.
								Log.d("TAG", "Ad was clicked.");
								Bundle param = new Bundle();
								param.putString("LEVEL", String.valueOf(level));
								analytics.logEvent("VIEW_REWARD_AD_CLICKED", param);
							}

							@Override
							public void onAdDismissedFullScreenContent() {
								// Called when ad dismissed fullscreen content.
								Log.d("TAG", "Ad dismissed fullscreen content.");
								rewardedAd = null;
								loadRewardedAd();
							}

							@Override
							public void onAdFailedToShowFullScreenContent(AdError adError) {
								// Called when ad fails to show.
								Log.e("TAG", "Ad failed to show fullscreen content.");
								rewardedAd = null;
							}

							@Override
							public void onAdShowedFullScreenContent() {
								// Called when ad is shown.
								Log.d("TAG", "Ad showed fullscreen content.");
							}
						});
					}
				});
	}

	/**
	 * The callback parameter shadows the field, so the field is written through
	 * AndroidLauncher.this. A load failure only logs and nulls the field; the next
	 * showInterstitialAd or onCreate tries again.
	 */
	public void loadInterstitialAd(){
		AdRequest adRequest = new AdRequest.Builder()
				.build();
		InterstitialAd.load(this,"YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest,
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						Log.i("ADS", loadAdError.getMessage());
						interstitialAd = null;
						Bundle param = new Bundle();
						param.putString("TRIES",String.valueOf(tries));
						analytics.logEvent("FULLSCREEN_AD_FAILED", param);
					}

					@Override
					public void onAdLoaded(InterstitialAd interstitialAd) {
						AndroidLauncher.this.interstitialAd = interstitialAd;
						Bundle param = new Bundle();
						param.putString("TRIES", String.valueOf(tries));
						analytics.logEvent("FULLSCREEN_AD_FULLSCREEN_LOADED", param);
						interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
							@Override
							public void onAdImpression() {
								// Called when an impression is recorded for an ad.
								Log.d("TAG", "Ad recorded an impression.");
								Bundle param = new Bundle();
								param.putString("TRIES",String.valueOf(tries));
								analytics.logEvent("FULLSCREEN_AD_IMPRESSION", param);
							}

							@Override
							public void onAdClicked() {
								// Called when ad is clicked.
								Log.d("TAG", "Ad was clicked.");
								Bundle param = new Bundle();
								param.putString("TRIES",String.valueOf(tries));
								analytics.logEvent("FULLSCREEN_AD_CLICKED", param);
							}

							@Override
							public void onAdDismissedFullScreenContent() {
								// Called when ad dismissed fullscreen content.
								Log.d("TAG", "The ad was dismissed.");
							}

							@Override
							public void onAdFailedToShowFullScreenContent(AdError adError) {
								// Called when ad fails to show.
								Log.d("TAG", "The ad failed to show.");
								Bundle param = new Bundle();
								param.putString("TRIES", String.valueOf(tries));
								analytics.logEvent("FULLSCREEN_AD_FULLSCREEN_FAILED", param);
							}

							@Override
							public void onAdShowedFullScreenContent() {
								// Called when ad is shown.
								AndroidLauncher.this.interstitialAd = null;
								Log.d("TAG", "The ad was shown.");
								Bundle param = new Bundle();
								param.putString("TRIES", String.valueOf(tries));
								analytics.logEvent("FULLSCREEN_AD_FULLSCREEN_CONTENT", param);
							}
						});
					}
				});
	}

	@Override
	public void onBackPressed() {
		// Every press is recorded for the game, but the system back action runs only after the
		// game sent CONTINUE_BACK_PRESS.
		backPressed = true;
		if (continueBackPressed) {
			super.onBackPressed();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is scoped to this activity, so it is removed when the activity stops and
		// never updates a stopped activity.
		remoteConfig.fetchAndActivate().addOnCompleteListener(this, task -> {
			onRemoteConfigFetched(task);
		});
	}

}
