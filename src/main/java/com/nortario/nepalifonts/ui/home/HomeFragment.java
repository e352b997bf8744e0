/*
 * Main screen: a WebView that browses the site's font pages, with a native search field,
 * interstitial ads and a download handler. onCreateView builds the start and search addresses from
 * the base URL resource, asks for storage permission, and starts loading an interstitial. It then
 * sets up the WebView client, which blocks requests matching two substrings, strips page elements
 * after each resource load, and shows the interstitial when the page has a success alert.
 * Downloads go to the system DownloadManager. Without storage permission, the request is parked in
 * the pending fields and replayed by onRequestPermissionsResult.
 */
package com.nortario.nepalifonts.ui.home;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.nortario.nepalifonts.MainActivity;
import com.nortario.nepalifonts.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class HomeFragment extends Fragment {

    private ImageButton button;
    private EditText editText;
    private WebView mainView;
    private String URL = "";
    /**
     * Both start from the empty URL, so until onCreateView rebuilds them they hold only the
     * relative parts "fonts" and "search?q=".
     */
    private String MAIN_URL = URL + "fonts";
    private String SEARCH_URL = URL + "search?q=";
    /**
     * Filled by the load callback and consumed by showInterstitialAd; null whenever no ad is
     * ready.
     */
    private InterstitialAd interstitialAd;
    /**
     * loaded, closed and loadCount gate the download listener: while loaded is true, a download
     * only proceeds if closed is also true, and loadCount counts each attempt in that state.
     */
    private boolean loaded = false;
    private boolean closed = false;
    private int loadCount = 0;
    private AdView adView;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        // Re-derived here because field initializers ran when URL was still empty and no Context
        // was attached to read the resource from.
        URL = getString(R.string.url);
        MAIN_URL = URL + "fonts";
        SEARCH_URL = URL + "search?q=";

        //permission to store files
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

        button = root.findViewById(R.id.searchButton);
        editText = root.findViewById(R.id.searchText);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the keyboard's search action triggers a search; returning false for other
                // actions leaves them to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchFont(textView);
                    return true;
                }
                return false;
            }
        });
        initializeInterstitialAd();
        // initializeInterstitialAd already starts a load itself, so this call starts another one;
        // whichever callback finishes last decides the field's value.
        loadInterstitialAd();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchFont(v);
            }
        });

        mainView = root.findViewById(R.id.webView);
        mainView.getSettings().setJavaScriptEnabled(true);
        mainView.getSettings().setLoadsImagesAutomatically(true);


        mainView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading the URL ourselves keeps link navigation inside this
                // WebView.
                mainView.loadUrl(url);
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Matching requests get an empty plain-text body so the resource never loads; all
                // other URLs fall through to the normal fetch.
                if (url.contains("googleads") || url.contains("facebook")) {
                    return HomeFragment.this.getTextWebResource(new ByteArrayInputStream("".getBytes()));
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // evaluateJavascript returns the script's result as a JSON string. When no success
                // alert exists, the script throws or returns nothing, and the callback gets the
                // text "null" rather than a Java null, which is why both are checked. An
                // interstitial is shown only when such an alert is on the page.
                mainView.evaluateJavascript("(function() { var elem = document.getElementsByClassName('alert alert-success mb-30'); if(elem != null) {return (elem[0].innerHTML);} })();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        if (s != null && !s.equals("null"))
                            showInterstitialAd(getActivity());
                    }
                });

                try {
                    // Same clean-up as the privacy page, re-run for each loaded resource. It also
                    // removes the page's own form input group and the first h3 and h2 sitting
                    // directly under col-md-8.
                    mainView.loadUrl("javascript:(function() {" +
                            "var elem = document.getElementsByClassName('col-lg-12 text-center topad').item(0); if (elem != null) { elem.remove(); } " +
                            "var elem = document.getElementById(\"inner-headline\"); if (elem != null) { elem.remove(); } " +
                            "var element = document.getElementsByTagName(\"header\"), index; if (element != null) { for (index = element.length - 1; index >= 0; index--) { element[index].parentNode.removeChild(element[index]); } } " +
                            "var element = document.getElementsByTagName(\"footer\"), index; if (element != null) { for (index = element.length - 1; index >= 0; index--) { element[index].parentNode.removeChild(element[index]); } } " +
                            "var elem = document.getElementsByClassName('col-md-4').item(0); if (elem != null) { elem.remove(); }" +
                            "var t = document.getElementsByClassName('col-md-8')[0].children;" +
                            "if (t != null) {" +
                            "for (k = 0; k < t.length; k++) {" +
                            "if (t[k].tagName == \"ARTICLE\") {" +
                            "var subElemm = t[k].children;" +
                            "if (subElemm.length == 4) {" +
                            "for (var i = 0; i < subElemm.length; i++) {" +
                            "if (subElemm[i].tagName == 'DIV') {" +
                            "var subElemmm = subElemm[i].children;" +
                            "for (var j = 0; j < subElemmm.length; j++) {" +
                            "if (subElemmm[j].tagName == \"H3\") {" +
                            "t[k].remove(); break;}}}}" +
                            "break;}}}}" +
                            "var elem = document.getElementById('content');" +
                            "elem.style.padding = 0;" +
                            "var elem = document.getElementsByClassName(\"post-image\");" +
                            "for (k = 0; k < elem.length; k++){" +
                            "if (elem[k].tagName == \"DIV\") {" +
                            "var subElemm = elem[k].children;" +
                            "for (i = 0; i < subElemm.length; i++){" +
                            "if (subElemm[i].tagName == \"INS\") {" +
                            "elem[k].remove();}}}}" +
                            "var elem = document.getElementsByTagName(\"ins\");" +
                            "for(j = 0; j < elem.length; j++){" +
                            "elem[j].remove();" +
                            "}" +
                            "var elem = document.getElementsByClassName(\"post-heading\");" +
                            "for(j = 0; j < elem.length; j++){" +
                            "var subElemm = elem[j].children;" +
                            "if(subElemm[0].innerHTML == \"Sponsored Links\"){" +
                            "elem[j].remove();" +
                            "}}" +
                            "var y = document.querySelector('form>div.input-group'); if(y != null){y.remove()}" +
                            "var z = document.querySelector('div.col-md-8>h3'); if(z != null){z.remove()}" +
                            "var z = document.querySelector('div.col-md-8>h2'); if(z != null){z.remove()}" +
                            "})()");

                } catch (Exception e) {
                    // Only Java-side failures of loadUrl reach here; errors inside the injected
                    // script stay in the page.
                    e.printStackTrace();

                }
            }
        });

        mainView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Any event other than ACTION_DOWN is consumed here, so Back acts once per press
                // instead of on both key down and key up.
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return true;

                // Back first walks the WebView history; only when there is no page to return to is
                // the press passed to the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (mainView.canGoBack()) {
                        mainView.goBack();
                    } else {
                        getActivity().onBackPressed();
                    }
                    return true;
                }

                return false;
            }
        });

        mainView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // When loaded is true but closed is not, nothing is downloaded and only loadCount
                // grows; in every other case the flags are reset after handling.
                if (loaded == true) {
                    loadCount++;
                    if (closed == true) {
                        // With permission held, the download is enqueued at once; otherwise its
                        // arguments are kept for the code 2 permission result.
                        if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            startDownload(root, url, userAgent, contentDisposition, mimeType, contentLength);
                        } else {
                            // Only one pending download is kept: a second download before the
                            // permission answer overwrites these values.
                            pendingUrl = url;
                            pendingUserAgent = userAgent;
                            pendingContentDisposition = contentDisposition;
                            pendingMimeType = mimeType;
                            pendingContentLength = contentLength;
                            pendingRoot = root;
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                        }
                        loaded = false;
                        closed = false;
                    }
                } else {
                    if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        startDownload(root, url, userAgent, contentDisposition, mimeType, contentLength);
                    } else {
                        pendingUrl = url;
                        pendingUserAgent = userAgent;
                        pendingContentDisposition = contentDisposition;
                        pendingMimeType = mimeType;
                        pendingContentLength = contentLength;
                        pendingRoot = root;
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                    }
                    loaded = false;
                    closed = false;
                }
            }
        });

        // MAIN_URL here is the full address rebuilt from the resource above, not the relative
        // "fonts" set at construction.
        mainView.loadUrl(MAIN_URL);

        return root;
    }

    // variables for pending download while waiting for permission
    String pendingUrl;
    String pendingUserAgent;
    String pendingContentDisposition;
    String pendingMimeType;
    long pendingContentLength;
    /**
     * Held so the replayed download can show its toast with this view's context after the
     * permission answer.
     */
    View pendingRoot;

    /**
     * Enqueues the file with the system DownloadManager and saves it under the public Downloads
     * folder. The WebView's cookies for that URL and its user agent are copied into the request,
     * so the server sees the same session as the page. The title and file name are both guessed
     * from the URL, the Content-Disposition and the MIME type, and the notification stays visible
     * after completion. The toast only confirms that the download was queued, not that it
     * finished.
     */
    private void startDownload(View root, String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimeType);
        String cookies = CookieManager.getInstance().getCookie(url);
        request.addRequestHeader("cookie", cookies);
        request.addRequestHeader("User-Agent", userAgent);
        request.setDescription("Downloading file ...");
        request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));
        DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(request);
        Toast.makeText(root.getContext(), "Downloading File", Toast.LENGTH_LONG).show();
    }

    /**
     * An InterstitialAd is used once. After showing it the field is cleared and a new load begins,
     * so a second call before that load finishes does nothing.
     */
    public void showInterstitialAd(Activity activity) {
        if (interstitialAd != null) {
            interstitialAd.show(activity);
            interstitialAd = null;
            loadInterstitialAd();
        }
    }

    /**
     * Loading is asynchronous: the callback stores the ad on success and clears the field on
     * failure, and the ad unit id comes from a string resource.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        InterstitialAd.load(getContext(), getString(R.string.intersitital_id), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        interstitialAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        interstitialAd = null;
                    }
                });
    }

    /**
     * Starts SDK initialization with an empty completion listener and then requests an ad straight
     * away, without waiting for initialization to report back.
     */
    private void initializeInterstitialAd() {
        MobileAds.initialize(getContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        loadInterstitialAd();
    }

    /**
     * The typed text is appended to SEARCH_URL as is, so "devanagari" loads SEARCH_URL +
     * "devanagari", and an empty field loads an address ending in "q=".
     */
    public void searchFont(View view) {
        HomeFragment.hideKeyboard(getActivity(), editText.getRootView());
        mainView.loadUrl(SEARCH_URL + editText.getText().toString());
    }

    /**
     * Hides the soft keyboard for the window that rootView belongs to; the 0 flag sets no extra
     * hide conditions.
     */
    public static void hideKeyboard(Activity activity, View rootView) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getApplicationWindowToken(), 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only code 2, the deferred download, is handled; results for code 1 fall through the
        // switch without any action.
        switch (requestCode) {
            case 2:
                // An empty result array, which comes back when the request is interrupted, counts
                // as denied along with a real denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownload(pendingRoot, pendingUrl, pendingUserAgent, pendingContentDisposition, pendingMimeType, pendingContentLength);
                } else {
                    // no storage access: open the page outside the app instead
                    Intent viewPage = new Intent(Intent.ACTION_VIEW, Uri.parse(mainView.getUrl()));
                    // Opens the WebView's current page, not the download URL, in whichever app
                    // handles ACTION_VIEW.
                    startActivity(viewPage);
                }
        }
    }

    /**
     * Wraps a stream as a plain-text UTF-8 response; the request blocker passes an empty stream,
     * so the page receives zero bytes.
     */
    private WebResourceResponse getTextWebResource(InputStream data) {
        return new WebResourceResponse("text/plain", "UTF-8", data);
    }

    /**
     * Runs on every return to the foreground, so MainActivity.i is set to zero each time this
     * screen is shown again.
     */
    public void onResume() {
        MainActivity.i = 0;
        super.onResume();
    }
}
