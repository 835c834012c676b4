/*
 * A full-screen dialog that hosts a WebView inside an inflated layout with a progress bar, a title
 * bar, and back and close buttons. The constructor builds and configures the WebView, wires up the
 * layout, and installs its own chrome client. loadUrl starts loading and then shows the dialog. If
 * inflating or binding the layout fails, the bare WebView becomes the content, and the progress
 * bar, title and buttons may stay null; every use of them checks for that.
 */
package com.q1.sdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.q1.sdk.internal.ResourceHelper;

class WebViewDialog extends BaseDialog {

    private WebView webView;
    private ProgressBar progressBar;
    private Activity activity;

    private RelativeLayout titleLayout;
    private ImageView backButton, closeButton;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // The fullscreen window flag and the immersive system UI flags hide the status and
        // navigation bars. From KitKat on the sticky immersive flag is added; older versions get
        // the low-profile flag instead.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        int uiOptions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        window.getDecorView().setSystemUiVisibility(uiOptions);
    }

    public WebViewDialog(Context context) {
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        // The cast requires an Activity. Any other Context throws ClassCastException here, before
        // the WebView is created.
        activity = (Activity) context;

        webView = createWebView(context, getWindow().getDecorView());
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        try {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View root = layoutInflater.inflate(ResourceHelper.getLayoutId("q1_dialog_webview"), null, false);
            FrameLayout frameLayout = (FrameLayout) root.findViewById(ResourceHelper.getIdByName("q1dialog_webview"));
            frameLayout.addView(webView);
            progressBar = (ProgressBar) root.findViewById(ResourceHelper.getIdByName("q1dialog_web_progressbar"));

            titleLayout = (RelativeLayout) root.findViewById(ResourceHelper.getIdByName("q1_web_title_layout"));

            backButton = (ImageView) root.findViewById(ResourceHelper.getIdByName("q1_iv_back"));
            closeButton = (ImageView) root.findViewById(ResourceHelper.getIdByName("q1_iv_close"));
            titleView = (TextView) root.findViewById(ResourceHelper.getIdByName("q1_tv_title"));

            setContentView(root);
        } catch (Exception e) {
            // If the WebView was already added to the frame before the failure, it is detached
            // first, because a view that has a parent cannot become the dialog's content.
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            setContentView(webView);
        }
        // This overrides the non-cancelable default from BaseDialog, so system back can close the
        // dialog once onBackPressed finds no history left.
        setCancelable(true);

        // This client drives the progress bar and the title text. Both are skipped when the
        // fallback layout left them null.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                super.onProgressChanged(webView, progress);
                if (progressBar == null) {
                    return;
                }

                // At 100 the bar hides. Any lower value shows it again if it was hidden and sets
                // its progress, so a new page load brings the bar back.
                if (progress >= 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(progress);
                }
            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                if (titleView != null) {
                    titleView.setText(title);
                }
            }
        });

        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back icon only steps through history and never closes the dialog, unlike
                    // the system back key handled in onBackPressed.
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            });
        }

        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    void loadUrl(String url) {
        webView.loadUrl(url);
        // show() goes through BaseDialog, so nothing appears while the activity is finishing, even
        // though the URL has already started loading.
        show();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private WebView createWebView(Context context, View containerView) {
        // doClose, marked with @JavascriptInterface, dismisses this dialog.
        return new DefaultWebView(context) {
            @Override
            @JavascriptInterface
            protected void doClose() {
                WebViewDialog.this.dismiss();
            }
        };
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void dismiss() {
        Log.e("Marlo", "dismiss");
        super.dismiss();
    }
}
