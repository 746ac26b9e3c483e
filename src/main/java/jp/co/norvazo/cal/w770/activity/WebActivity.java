/*
 * Shows a web page in an in-app WebView, taking the title and URL from the launching Intent, with
 * back, forward, close and open-in-another-app buttons. CtzWebViewClient drives the rest: it drops
 * about:blank navigations and routes .pdf links through an online document viewer. While a page
 * loads it disables the buttons and runs the ring animation. On a main-frame error it hides the
 * page and shows one reusable error dialog. A BLE write listener registered in onCreate runs the
 * inherited checkMustVersion after a type-8 write completes during the connection sequence while
 * this screen is in front.
 */
package jp.co.norvazo.cal.w770.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.WatchAppApplication;
import jp.co.norvazo.cal.w770.ble.BleGattClientCentral;
import jp.co.norvazo.cal.w770.view.RingAnimationImageView;

public class WebActivity extends BaseActivity {

    private WebView webContent;
    private ImageButton webNext;
    private ImageButton webBack;
    private ImageButton webOpen;
    private ImageButton webClose;
    private RingAnimationImageView ringAnimationImageView;

    /**
     * Null when the Intent lacks the extra, and then no page is loaded.
     */
    private String webUrl;

    /**
     * Created on the first load error and reused for later ones.
     */
    private Dialog webDialog;

    /**
     * Set for a ".pdf" URL that is not already the viewer URL, so it is sent to the viewer. The
     * viewer URL itself ends with the same ".pdf", so if it comes back through here it loads
     * as-is instead of being wrapped again.
     */
    private boolean overrideUrlLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        webNext = (ImageButton) findViewById(R.id.webview_next);
        webBack = (ImageButton) findViewById(R.id.webview_back);
        webOpen = (ImageButton) findViewById(R.id.webview_open);
        webClose = (ImageButton) findViewById(R.id.webview_close);
        ringAnimationImageView = (RingAnimationImageView) findViewById(R.id.webview_loading);

        // Intentからタイトルとurl取得
        Intent intent = getIntent();
        if (intent != null) {
            TextView title = (TextView) findViewById(R.id.webview_title);
            title.setText(intent.getStringExtra("intent_webview_title"));

            webUrl = intent.getStringExtra("intent_webview_url");
        }

        // These listeners read webContent only when clicked; it is assigned further down in
        // onCreate, before any click can be handled.
        webNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webContent.goForward();
            }
        });

        webBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webContent.goBack();
            }
        });

        webClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebActivity.this.finish();
            }
        });

        webOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the page currently shown, not the starting webUrl, to whatever app
                // handles ACTION_VIEW, so a PDF is opened by its viewer URL.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webContent.getUrl()));
                startActivity(intent);
            }
        });

        webContent = (WebView) findViewById(R.id.webview_content);
        // JavaScript is on, and overview mode with a wide viewport starts wide pages zoomed out to
        // fit the screen width.
        webContent.getSettings().setJavaScriptEnabled(true);
        webContent.getSettings().setLoadWithOverviewMode(true);
        webContent.getSettings().setUseWideViewPort(true);
        webContent.getSettings().setBuiltInZoomControls(true);    // ズーム機能を使えるようにする
        webContent.getSettings().setDisplayZoomControls(false);    // ズームコントロールを表示しない
        webContent.setWebViewClient(new CtzWebViewClient());
        if (webUrl != null) {
            webContent.loadUrl(webUrl);
        }

        // Of the four callbacks, only the typed onWriteSuccess does anything; the others are
        // empty.
        BleGattClientCentral.getInstance(this).setCharacteristicWriteListener(new BleGattClientCentral.CharacteristicWriteListener() {
            @Override
            public void onWriteSuccess() {

            }

            @Override
            public void onWriteFailed() {

            }

            @Override
            public void onWriteSuccess(int writeType) {
                // 書き込み種別8の完了時、接続シーケンス中かつ前面表示ならバージョンチェック
                if (writeType == 8
                        && BleGattClientCentral.getInstance(WebActivity.this).getConnectionSequenceFlag()
                        && WatchAppApplication.getApp().isForeground(WebActivity.this)) {
                    checkMustVersion();
                }
            }

            @Override
            public void onWriteFailed(int writeType) {

            }
        });
    }

    /**
     * Runs when a page finishes: back and forward follow the WebView history, and close and open
     * are re-enabled.
     */
    private void updateWebUi() {
        webBack.setEnabled(webContent.canGoBack());
        webNext.setEnabled(webContent.canGoForward());
        webClose.setEnabled(true);
        webOpen.setEnabled(true);
    }

    /**
     * Runs when a page starts, so no button, Close included, responds until onPageFinished.
     */
    private void disableWebUi() {
        webBack.setEnabled(false);
        webNext.setEnabled(false);
        webClose.setEnabled(false);
        webOpen.setEnabled(false);
    }

    /**
     * The null checks make these no-ops once onDestroy has released and cleared the view.
     */
    private void loadingStart() {
        if (ringAnimationImageView != null) {
            ringAnimationImageView.startAnimation(1);
        }
    }

    private void loadingStop() {
        if (ringAnimationImageView != null) {
            ringAnimationImageView.stopAnimation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (ringAnimationImageView != null) {
            ringAnimationImageView.release();
        }
        ringAnimationImageView = null;
    }

    private void showWebDialog() {
        // Built once; the OK handler is empty because an AlertDialog button dismisses the dialog
        // by itself.
        if (webDialog == null) {
            AlertDialog.Builder webDialogBuilder = new AlertDialog.Builder(this);
            webDialogBuilder.setMessage(getString(R.string.err_200003));
            webDialogBuilder.setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }
            );
            webDialogBuilder.setCancelable(true);
            webDialog = webDialogBuilder.create();
        }

        // Keeps repeated errors from showing the same dialog twice.
        if (!webDialog.isShowing()) {
            webDialog.show();
        }
    }

    private class CtzWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels the navigation, so an about:blank link leaves the current
            // page in place.
            if (url.toLowerCase().contains("about:blank")) {
                return true;
            }

            if (url.toLowerCase().endsWith(".pdf")) {
                overrideUrlLoading = !url.startsWith("https://docs.google.com/viewer?url=");
                if (overrideUrlLoading) {
                    String pdfUrl = "https://docs.google.com/viewer?url=" + url;
                    webContent.loadUrl(pdfUrl);
                    return true;
                }
            }

            // Returning false lets the WebView load the URL itself.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Makes the view visible again in case an earlier error hid it.
            view.setVisibility(View.VISIBLE);
            disableWebUi();
            loadingStart();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            updateWebUi();
            loadingStop();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // about:blank failures neither hide the page nor raise the dialog.
            if (failingUrl.toLowerCase().contains("about:blank")) {
                return;
            }

            view.setVisibility(View.INVISIBLE);

            showWebDialog();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The newer callback forwards main-frame errors to the older one, so both share the
            // about:blank filter and the same dialog.
            if (!request.isForMainFrame()) {
                return;
            }
            // Failures of sub-resources loaded by the page are dropped above; main-frame failures
            // are converted to the code, text and URL form.
            this.onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        }
    }
}
