// Stand-in for Google Play's in-app review API (not served here): a prepared review flow.
package review;

public class ReviewInfo {
}
