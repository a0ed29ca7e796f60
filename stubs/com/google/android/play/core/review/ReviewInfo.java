// Stand-in for Google Play's in-app review API (not served here): a prepared review flow.
package com.google.android.play.core.review;

public class ReviewInfo {
}
