/*
 * Fragment that shows a payment page in a WebView. The URL comes from the arguments bundle in
 * onCreate, the host activity becomes the close listener in onAttach if it implements
 * RechargeCloseListener, and onViewCreated configures the WebView, shows the shared loading dialog
 * and starts the load. Web pages can close the fragment through the window-close callback or
 * through the bridge added by RechargeWebUtils; the window-close callback calls the listener with
 * true.
 */
package com.q1.sdk.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.q1.sdk.internal.DeviceUtils;
import com.q1.sdk.internal.ResourceHelper;
import com.q1.sdk.internal.SdkLog;

public class RechargeFragment extends Fragment {
    private WebView webView;
    private String url;
    private RechargeCloseListener closeListener;
    protected Activity activity;

    /**
     * The arguments must carry the URL under RechargeWebUtils.extraKey, which readArguments reads
     * in onCreate.
     */
    static Fragment newInstance(Bundle params) {
        RechargeFragment fragment = new RechargeFragment();
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments(getArguments());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        if(activity instanceof RechargeCloseListener) {
            closeListener = (RechargeCloseListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        closeListener = null;
    }

    /**
     * A null bundle returns false and leaves url null.
     */
    private boolean readArguments(Bundle arguments) {
        if (arguments == null) {
            return false;
        }
        url = arguments.getString(Q1RechargeView.RechargeWebUtils.extraKey);
        SdkLog.logInfo(RechargeFragment.class.getSimpleName(),"Q1RechargeSys url: " + url);
        return true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceHelper.getLayoutId("q1_activity_recharge_view_sys"), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = (WebView) view.findViewById(ResourceHelper.getIdByName("webView1"));
        webView.getSettings().setDomStorageEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        DeviceUtils.appendUserAgent(webView);
        webView.getSettings().setSavePassword(false);
        webView.setWebChromeClient(new WebDialogChromeClient(){
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                if (closeListener != null) {
                    closeListener.onClose(true);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At full progress, the loading dialog shown in onViewCreated is hidden and the
                // injection script runs on the loaded page.
                if (newProgress == 100) {
                    DialogManager.hideLoading();
                    webView.loadUrl(Q1RechargeView.RechargeWebUtils.getJsInjectionScript());
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The script also runs when a title arrives, which can be earlier in the load than
                // full progress.
                webView.loadUrl(Q1RechargeView.RechargeWebUtils.getJsInjectionScript());
            }
        });
        webView.setWebViewClient(new RechargeWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                SdkLog.logInfo("Q1Recharge", "url:" + url);
                // http and https links stay in this WebView with the referer headers. Any other
                // scheme is handed to an app that can open it, and it is dropped when none
                // resolves or starting it throws. Returning true stops the WebView from loading
                // the link itself.
                if (url.startsWith("https://") || url.startsWith("http://")) {
                    view.loadUrl(url, Q1RechargeView.RechargeWebUtils.getRefererHeaders()); //Open new web page
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        if (activity != null && intent.resolveActivity(activity.getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    } catch (Exception ignore) {
                    }
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap bitmap) {

            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }
        });
        try {
            webView.getSettings().setDomStorageEnabled(true);
            DialogManager.showLoadingResId(ResourceHelper.getStringId("Q1_Loading"));
            // The bridge gets the listener held at this point. onAttach runs before this in the
            // fragment lifecycle, so a listening activity is already set.
            Q1RechargeView.RechargeWebUtils.addCloseBridge(webView, closeListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (webView != null) {
            Q1RechargeView.RechargeWebUtils.loadPayUrl(webView, url);
        }
    }
}
