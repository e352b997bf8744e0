/*
 * Exercises HomeFragment inside a full MainActivity: the start page and search, the back key, and
 * downloads that depend on the storage permission. Both WebViews share client behaviour: links
 * stay inside, ad hosts get empty answers, and a clean-up script runs on each resource. It also
 * covers the interstitial shown after a page script reports a download. Private listeners and
 * fields are reached with ReflectionHelpers. Permission prompts are answered by replying to the
 * intent Robolectric records as started for result.
 */
package com.nortario.nepalifonts.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.nortario.nepalifonts.MainActivity;
import com.nortario.nepalifonts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /**
     * Download URL used by the download tests; the cookie set on it must be copied into the
     * request header.
     */
    private static final String FONT = "https://example.org/files/preeti.ttf";

    private MainActivity activity;
    private WebView webView;
    private String url;

    /**
     * Runs MainActivity through its lifecycle so HomeFragment has its view, then caches the
     * WebView and the base URL every expected address is built from.
     */
    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        url = activity.getString(R.string.url);
    }

    private WebView openPrivacyPolicy() {
        shadowOf(activity).clickMenuItem(R.id.privacy_policy);
        // Idling runs the committed fragment transaction; without it policyView would not be found
        // yet.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.policyView);
    }

    /**
     * Replies to the next permission prompt with RESULT_OK and a one-element results array holding
     * result; with no prompt pending it fails with a NullPointerException.
     */
    private void answerPermission(int result) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent(request).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    private ShadowDownloadManager downloads() {
        return shadowOf(activity.getSystemService(DownloadManager.class));
    }

    @Test
    public void browseOpensFontsWithJavaScript() {
        open();
        assertEquals(url + "fonts", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void searchButtonAndKeyboardOpenSearch() {
        open();
        EditText searchText = activity.findViewById(R.id.searchText);
        searchText.setText("preeti");
        activity.findViewById(R.id.searchButton).performClick();
        assertEquals(url + "search?q=preeti", shadowOf(webView).getLastLoadedUrl());

        // The editor action listener lives in TextView's private Editor state, so it is read by
        // reflection to fake keyboard actions.
        Object inputType = ReflectionHelpers.getField(ReflectionHelpers.getField(searchText, "mEditor"), "mInputContentType");
        TextView.OnEditorActionListener listener = ReflectionHelpers.getField(inputType, "onEditorActionListener");
        searchText.setText("kantipur");
        assertTrue(listener.onEditorAction(searchText, EditorInfo.IME_ACTION_SEARCH, null));
        assertEquals(url + "search?q=kantipur", shadowOf(webView).getLastLoadedUrl());
        searchText.setText("himali");
        // Only IME_ACTION_SEARCH is handled: DONE returns false and the last loaded address stays
        // at the kantipur search.
        assertFalse(listener.onEditorAction(searchText, EditorInfo.IME_ACTION_DONE, null));
        assertEquals(url + "search?q=kantipur", shadowOf(webView).getLastLoadedUrl());
    }

    private void assertLinkStaysInside(WebView view) {
        // True tells WebView the client took the link; the client then loads it in this same view,
        // as the last loaded URL shows.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url + "fonts/preeti"));
        assertEquals(url + "fonts/preeti", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void linksOpenInTheSameWebView() {
        open();
        assertLinkStaysInside(webView);
        assertLinkStaysInside(openPrivacyPolicy());
    }

    private void assertBlocksAds(WebView view) throws IOException {
        // Both ad hosts must get a text/plain response whose stream ends at once, so the first
        // read gives -1.
        for (String ad : new String[]{"https://googleads.g.doubleclick.net/ad", "https://connect.facebook.net/sdk.js"}) {
            WebResourceResponse response = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, ad);
            assertEquals("text/plain", response.getMimeType());
            assertEquals(-1, response.getData().read());
        }
        // A null response from shouldInterceptRequest lets WebView fetch the site's own pages
        // normally.
        assertNull(shadowOf(view).getWebViewClient().shouldInterceptRequest(view, url + "fonts"));
    }

    @Test
    public void adRequestsGetAnEmptyResponse() throws IOException {
        open();
        assertBlocksAds(webView);
        assertBlocksAds(openPrivacyPolicy());
    }

    private void assertCleansPage(WebView view) {
        shadowOf(view).getWebViewClient().onLoadResource(view, url + "style.css");
        // onLoadResource answers by loading a javascript: URL, so the clean-up runs after every
        // resource, not only once per page.
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:(function() {"));
    }

    @Test
    public void eachLoadedResourceRunsTheCleanUpScript() {
        open();
        assertCleansPage(webView);
        // On the home view a script is also evaluated, and it refers to this CSS class string.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("alert alert-success mb-30"));
        assertCleansPage(openPrivacyPolicy());
    }

    @Test
    public void interstitialIsShownWhenThePageAnswers() {
        open();
        // Loading the fonts page evaluates a script with a callback; the value passed to that
        // callback decides whether the ad is shown.
        shadowOf(webView).getWebViewClient().onLoadResource(webView, url + "fonts");
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        // evaluateJavascript results arrive JSON-encoded: "null" shows nothing, while the quoted
        // string "Downloaded" shows the ad.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        Object fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        Object ad = ReflectionHelpers.getField(fragment, "interstitialAd");
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Downloaded\"");
        // InterstitialAd.show logs the ad unit id and the activity's simple name under the tag
        // InterstitialAd, which is what these checks read.
        String shown = ShadowLog.getLogsForTag("InterstitialAd").get(0).msg;
        assertTrue(shown.contains(activity.getString(R.string.intersitital_id)));
        assertTrue(shown.contains("MainActivity"));
        // A different object afterwards shows a fresh ad is loaded once the old one has been
        // shown.
        assertFalse(ad == ReflectionHelpers.getField(fragment, "interstitialAd"));
    }

    @Test
    public void backKeyGoesBackInHistoryElseToTheActivity() {
        open();
        // The key listener is held in View's private ListenerInfo, hence the reflective call.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(webView, "getListenerInfo"), "mOnKeyListener");
        ShadowWebView shadow = shadowOf(webView);
        shadow.setCanGoBack(true);
        // With history, ACTION_DOWN goes back one page and consumes the key without the exit
        // warning.
        assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadow.getGoBackInvocations());
        assertNull(ShadowToast.getLatestToast());

        // ACTION_UP is consumed too but does not call goBack, as the unchanged count of 1 below
        // proves.
        assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        shadow.setCanGoBack(false);
        // Without history the press falls through to MainActivity.onBackPressed, seen by its exit
        // toast.
        assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadWithPermissionIsEnqueued() {
        // Granted before open() so the download is enqueued at once without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        CookieManager.getInstance().setCookie(FONT, "session=42");
        // The content disposition supplies the file name used as the request title; the user agent
        // and the cookie become request headers.
        shadowOf(webView).getDownloadListener().onDownloadStart(FONT, "Agent/1.0", "attachment; filename=preeti.ttf", "font/ttf", 100);

        assertEquals(1, downloads().getRequestCount());
        DownloadManager.Request request = downloads().getRequest(downloads().getRequestCount() - 1);
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("cookie", "session=42")));
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("User-Agent", "Agent/1.0")));
        assertEquals("preeti.ttf", shadowOf(request).getTitle());
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadWithoutPermissionAsksThenDownloadsOrOpensThePage() {
        open();
        // Opening the fragment already prompts for the permission; denying it here leaves
        // downloads without permission.
        answerPermission(PackageManager.PERMISSION_DENIED);
        // Without permission the download is held and WRITE_EXTERNAL_STORAGE is asked for again;
        // nothing is enqueued until the grant below.
        shadowOf(webView).getDownloadListener().onDownloadStart(FONT, "Agent/1.0", "", "font/ttf", 100);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, downloads().getRequestCount());
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals(1, downloads().getRequestCount());

        shadowOf(webView).getDownloadListener().onDownloadStart(FONT, "Agent/1.0", "", "font/ttf", 100);
        // Denying the prompt for the second download enqueues nothing and instead opens the fonts
        // page with ACTION_VIEW, not the file URL.
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals(1, downloads().getRequestCount());
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse(url + "fonts"), page.getData());
    }
}
