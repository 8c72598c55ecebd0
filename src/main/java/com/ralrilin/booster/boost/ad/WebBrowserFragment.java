/*
 * Shows the web page named by the "url" argument inside a WebView, under a blue titled header.
 * JavaScript is enabled and the cache is bypassed. Links load in the same WebView. A progress bar
 * follows load progress. A back press steps back through the WebView history before the fragment
 * gives up handling it.
 */
package com.ralrilin.booster.boost.ad;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ralrilin.booster.R;
import com.ralrilin.booster.common.BaseFragment;

public class WebBrowserFragment extends BaseFragment {
    private WebView webView;

    @Override
    public boolean isBackEnabled() {
        // Returns true after stepping back one page. It returns false only when the history is
        // empty, which leaves the back press to the caller.
        boolean handled = false;
        if (webView.canGoBack()) {
            webView.goBack();
            handled = true;
        }
        return handled;
    }

    @Override
    public void loadData() {

    }

    @Override
    public void initViews() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateLayout(R.layout.fragment_web_browser, inflater, container, savedInstanceState);
        setRightButtonVisible(false);
        setTitleVisible(true);
        setTitleRes(R.string.how_news);
        setTitleBackgroundColor(Color.parseColor("#009bff"));
        // rightButton and titleView are inherited fields. The button is looked up and hidden
        // directly, in addition to the setRightButtonVisible call above.
        rightButton = titleView.findViewById(R.id.title_right_button);
        rightButton.setVisibility(View.GONE);
        webView = (WebView) rootView.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading every URL into this same view and returning true keeps navigation inside
                // the fragment, which is what gives goBack entries to return to.
                view.loadUrl(url);
                return true;
            }
        });
        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar hides at 100. Any lower value shows it again, so a new navigation after
                // a finished load brings the bar back.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (progressBar.getVisibility() == View.GONE)
                        progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // KITKAT is API 19. From there on the WebView uses a hardware layer; on older versions it
        // uses a software layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Requires arguments that contain a "url" string. If getArguments() returns null, this
        // line throws a NullPointerException.
        webView.loadUrl(getArguments().getString("url"));
        return rootView;
    }
}
