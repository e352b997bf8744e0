/*
 * Shows the site's privacy policy page inside a WebView. The page address is the base URL string
 * resource with "privacy-policy" appended. The WebView client keeps every link inside the same
 * WebView and gives an empty plain-text body to any request whose URL contains either of two
 * listed substrings. After each resource load it injects a script that strips headers, footers,
 * sidebars and ad blocks from the page. newInstance stores two strings in the fragment's argument
 * Bundle, onCreate reads them back into fields, and onCreateView builds the view and starts the
 * load.
 */
package com.nortario.nepalifonts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PrivacyPolicy#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PrivacyPolicy extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them; if the
     * two sides used different keys, the fields would come back null.
     */
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    /**
     * Both fields stay null when the fragment was created through the empty constructor without an
     * arguments Bundle.
     */
    private String mParam2;
    /**
     * Assigned in onCreateView before the client is attached; the client callbacks use this field
     * rather than their view parameter, so they need it set first.
     */
    private WebView webView;

    /**
     * Fragment needs a public no-argument constructor so the system can recreate it, for example
     * after a configuration change; the values survive through the arguments Bundle, not through
     * constructor parameters.
     */
    public PrivacyPolicy() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment PrivacyPolicy.
     */
    // TODO: Rename and change types and number of parameters
    public static PrivacyPolicy newInstance(String param1, String param2) {
        PrivacyPolicy fragment = new PrivacyPolicy();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // Arguments are attached before the fragment is added, so onCreate can read them, and they
        // are restored with the fragment when it is recreated.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when no Bundle was set, so both fields are left null instead of
        // throwing.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_privacy_policy, container, false);
        webView = root.findViewById(R.id.policyView);
        // JavaScript has to be on for the clean-up script that onLoadResource runs through a
        // javascript: URL.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps every navigation in this WebView
                // instead of handing it to another app.
                webView.loadUrl(url);
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // A matching request gets an empty body, so that resource never reaches the page;
                // any other URL goes to the default handler, which lets the WebView fetch it
                // normally.
                if (url.contains("googleads") || url.contains("facebook")) {
                    return PrivacyPolicy.this.getTextWebResource(new ByteArrayInputStream("".getBytes()));
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // This callback fires once for each resource the page loads, so the script below
                // runs many times per page, not only once after loading ends.
                super.onLoadResource(view, url);

                try {
                    // The script removes the top ad column, the inner headline, and every header
                    // and footer, walking those backwards because getElementsByTagName returns a
                    // live list that shrinks as nodes go. It also removes the first col-md-4
                    // block. It stops scanning col-md-8 articles at the first ARTICLE with exactly
                    // four children, removing it if a DIV child holds an H3. Finally it zeroes the
                    // content padding, drops post-image DIVs holding an INS, removes ins elements,
                    // and removes post headings whose first child reads "Sponsored Links".
                    webView.loadUrl("javascript:(function() {" +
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
                            "})()");

                } catch (Exception e) {
                    // Only Java-side failures of loadUrl land here; errors thrown inside the
                    // injected script stay in the page's JavaScript and are not reported to this
                    // catch.
                    e.printStackTrace();
                }
            }
        });

        // No separator is inserted, so the base URL resource needs its own trailing slash for
        // "privacy-policy" to become a path segment.
        webView.loadUrl(getResources().getString(R.string.url) + "privacy-policy");
        return root;
    }

    /**
     * Wraps a stream as a plain-text UTF-8 response; shouldInterceptRequest passes an empty
     * stream, so blocked requests receive zero bytes.
     */
    private WebResourceResponse getTextWebResource(InputStream data) {
        return new WebResourceResponse("text/plain", "UTF-8", data);
    }

    /**
     * Runs on every return to the foreground, not only the first display, so MainActivity.i is set
     * to zero each time before the superclass call.
     */
    public void onResume() {
        MainActivity.i = 0;
        super.onResume();
    }
}
