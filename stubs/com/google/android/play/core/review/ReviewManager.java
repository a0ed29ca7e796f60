// Stand-in for Google Play's in-app review API (not served here). There is no store UI here:
// the flow is prepared at once and launching it completes without showing anything.
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;

public class ReviewManager {
    public Task<ReviewInfo> requestReviewFlow() {
        return Task.completed(true, new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.i("ReviewManager", "review flow launched, no UI here");
        return Task.completed(true, null);
    }
}
