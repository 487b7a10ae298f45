/*
 * Shows one web page inside the fragment. newInstance stores the address in the arguments bundle,
 * and onCreateView reads it back, configures the AdvancedWebView and starts the load. onResume
 * puts the same address into the action-bar title. A loading indicator is visible from view
 * creation until the web view client reports that the page finished. The Listener callbacks switch
 * the web view's own visibility around page loads.
 */
package com.quadazo.ccranch.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.utils.AdvancedWebView;
import com.wang.avi.AVLoadingIndicatorView;

public class OpenUrlFragment extends BaseFragment implements AdvancedWebView.Listener {

    private AdvancedWebView wvOpenUrl;
    /**
     * Holds the address read from the arguments. It stays empty when no arguments were given, and
     * onResume then sets an empty title.
     */
    private String url = "";
    private AVLoadingIndicatorView dot_indicator;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Hands the address over through the arguments bundle under the key "url", which is the usual
     * way to give data to a fragment so that it survives recreation.
     */
    public static OpenUrlFragment newInstance(String url) {
        OpenUrlFragment fragment = new OpenUrlFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedBundle) {
        super.onCreateView(inflater, container, savedBundle);
        View view = inflater.inflate(R.layout.fragment_openurl, container, false);

        wvOpenUrl = (AdvancedWebView) view.findViewById(R.id.wvOpenUrl);
        dot_indicator = (AVLoadingIndicatorView) view.findViewById(R.id.dot_indicator);
        // The indicator starts visible and is hidden only by the client's onPageFinished below.
        // Without arguments nothing loads, so the indicator stays visible.
        dot_indicator.setVisibility(View.VISIBLE);
        if (getArguments() != null) {
            url = getArguments().getString("url");
            wvOpenUrl.setGeolocationEnabled(false);
            wvOpenUrl.setMixedContentAllowed(true);
            wvOpenUrl.setCookiesEnabled(true);
            wvOpenUrl.setThirdPartyCookiesEnabled(true);
            wvOpenUrl.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    dot_indicator.setVisibility(View.GONE);
                }
            });
            wvOpenUrl.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                }
            });
            // Registers X-Requested-With with an empty value as an extra header for loads made
            // through the AdvancedWebView.
            wvOpenUrl.addHttpHeader("X-Requested-With", "");
            wvOpenUrl.loadUrl(this.url);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assumes the host is a MainActivity; in any other activity this cast throws
        // ClassCastException.
        MainActivity mActivity = (MainActivity) getActivity();
        mActivity.showLogoTitle(false);
        setTitle(this.url);
        mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        // Keeps the web view hidden while a page loads; onPageFinished below makes it visible
        // again.
        wvOpenUrl.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPageFinished(String url) {
        wvOpenUrl.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

    }

    @Override
    public void onExternalPageRequest(String url) {

    }

}
