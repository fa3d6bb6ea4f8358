/*
 * Shows the Yixin OAuth authorize page for an app id in a WebView inside a dialog, and reports the
 * result to the host app's YXEntryActivity as a SendAuthToYX.Resp. onCreate builds a window that
 * starts fully transparent, a loading ProgressDialog and the WebView. AuthWebViewClient watches
 * page starts for the request's redirectUrl, parses code or error from it, notifies the app and
 * dismisses. Closing, pressing back and load errors notify with a negative errCode instead.
 * mIsDetached, set when the window detaches and the WebView is destroyed, stops later callbacks
 * from touching the dialogs; a static cancelOAuth revokes a token over HTTP.
 */
package im.yixin.sdk.util;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import im.yixin.sdk.api.SendAuthToYX;
import im.yixin.sdk.channel.YXMessageProtocol;
import im.yixin.sdk.channel.YXMessageUtil;

import org.json.JSONObject;

/**
 * The constructor only builds the URL; all views are created later in onCreate, so the dialog must
 * be shown before anything loads.
 */
public class YXAuthDialog extends Dialog {
    private Context mContext = null;

    private RelativeLayout mRootContainer = null;
    private RelativeLayout mTitleContainer = null;
    private WebView mWebView = null;
    private ProgressDialog mLoadingDlg = null;
    private ImageView mCloseImage = null;

    /**
     * Both ids are keys handed to ResourceManager to fetch the loading text and the close icon.
     */
    private final int LOADING_TEXT_ID = 1;
    private final int CLOSE_IMAGE_ID = 2;

    private String mAuthUrl = "";
    private String mAppId = "";
    private SendAuthToYX.Req mReq = null;
    /**
     * Cleared on attach and set on detach; dismiss, onPageStarted and onPageFinished check it so
     * no dialog is shown or dismissed after the window is gone.
     */
    private boolean mIsDetached = false;

    public YXAuthDialog(Context context, String appId, SendAuthToYX.Req req) {
        super(context);
        // The query always carries response_type=code and client_id; the scope is appended only
        // when req is non-null and req.scope is not blank, e.g. scope "a" gives
        // "...client_id=ID&scope=a".
        mAuthUrl = "https://open.yixin.im/oauth/authorize?response_type=code&client_id=" + appId;
        // Views are built on the application context, while the ProgressDialog uses getContext(),
        // the dialog's own context.
        mContext = context.getApplicationContext();
        mReq = req;
        mAppId = appId;
        if (req != null) {
            if (StringUtil.isNotBlank(req.scope)) {
                mAuthUrl += ("&scope=" + req.scope);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: initWindow creates mRootContainer and mTitleContainer, which initWebView
        // then adds views to.
        initWindow();

        initLoadingDlg();

        initWebView();
    }

    private void initWindow() {
        // Window features must be requested before any content is added, so this stays ahead of
        // addContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Alpha 0 hides the whole dialog until onPageFinished raises it to 1, so the user never
        // sees a blank page.
        getWindow().getAttributes().alpha = 0;
        getWindow().setAttributes(getWindow().getAttributes());

        // root container
        mRootContainer = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        addContentView(mRootContainer, rlp);

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        float density = dm.density;

        // title container
        mTitleContainer = new RelativeLayout(mContext);
        mTitleContainer.setBackgroundColor(Color.rgb(245, 247, 250));
        RelativeLayout.LayoutParams bgLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        mTitleContainer.setLayoutParams(bgLp);

        // close button
        mCloseImage = new ImageView(mContext);
        mCloseImage.setImageDrawable(ResourceManager.getDrawable(mContext, CLOSE_IMAGE_ID));
        mCloseImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing reports errCode -4, the same code as a back press.
                dismiss();
                notifyThirdPartOAuth(mContext, mReq, -4, null, mAppId);
            }
        });

        RelativeLayout.LayoutParams closeImageLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Math.round(40 * density));
        closeImageLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeImageLp.addRule(RelativeLayout.CENTER_VERTICAL);
        closeImageLp.rightMargin = Math.round(8 * density);
        mTitleContainer.addView(mCloseImage, closeImageLp);
        // Only the background drawable is made transparent, so the close icon stays visible over
        // the page.
        mTitleContainer.getBackground().setAlpha(0);
    }

    private void initLoadingDlg() {
        // loading
        mLoadingDlg = new ProgressDialog(getContext());
        // The loading dialog cannot be cancelled by back; it is removed only by onPageFinished or
        // dismiss.
        mLoadingDlg.setCancelable(false);
        mLoadingDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mLoadingDlg.setMessage(ResourceManager.getString(mContext, LOADING_TEXT_ID));
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initWebView() {
        mWebView = new WebView(mContext);
        mWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        RelativeLayout.LayoutParams rLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        // The WebView is added first and the title bar second, so the close button is drawn on top
        // of the page.
        mRootContainer.addView(mWebView);
        mRootContainer.addView(mTitleContainer, rLp);

        mWebView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Guarded by the version check because setLayerType exists only from Honeycomb on.
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        mWebView.getSettings().setSavePassword(false);
        mWebView.setWebViewClient(new AuthWebViewClient());
        mWebView.requestFocus();
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Cookies for the auth URL are cleared through SDKNetworkUtil before the first load.
        SDKNetworkUtil.clearCookies(mContext, mAuthUrl);
        mWebView.loadUrl(mAuthUrl);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed closes the dialog; the app then gets errCode -4 with no code.
        notifyThirdPartOAuth(mContext, mReq, -4, null, mAppId);
    }

    @Override
    public void dismiss() {
        // After detach both dialogs are already gone with the window, so the call does nothing.
        if (!mIsDetached) {
            if ((mLoadingDlg != null) && mLoadingDlg.isShowing()) {
                mLoadingDlg.dismiss();
            }
            super.dismiss();
        }
    }

    @Override
    public void onAttachedToWindow() {
        mIsDetached = false;
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        // The WebView is stopped and destroyed once and the field set to null, so a second detach
        // skips this block.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        mIsDetached = true;

        super.onDetachedFromWindow();
    }

    private class AuthWebViewClient extends WebViewClient {

        /**
         * Ensures the redirect is reported only once even if onPageStarted fires for it again.
         */
        private boolean isCallBacked = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            SDKLogger.i(AuthWebViewClient.class, "load URL: " + url);
            boolean ret = false;
            // An sms: link opens the SMS app instead of the WebView, e.g. "sms:123" becomes
            // address "123"; returning true keeps the WebView from loading it.
            if (url.startsWith("sms:")) {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.putExtra("address", url.replace("sms:", ""));
                sendIntent.setType("vnd.android-dir/mms-sms");
                getContext().startActivity(sendIntent);
                ret = true;
            } else {
                ret = super.shouldOverrideUrlLoading(view, url);
            }
            return ret;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            SDKLogger.i(AuthWebViewClient.class, "onReceivedError: errorCode = " + errorCode
                    + ", description = " + description + ", failingUrl = " + failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any load error reports errCode -1 and closes the dialog.
            notifyThirdPartOAuth(mContext, mReq, -1, null, mAppId);
            dismiss();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            SDKLogger.i(AuthWebViewClient.class, "onPageStarted URL: " + url);
            // A prefix match on the redirect URL ends the flow: the result is sent, the redirect
            // page is never loaded, and the return skips showing the loader.
            if (url.startsWith(mReq.redirectUrl) && !isCallBacked) {
                isCallBacked = true;
                handleRedirectUrl(url);
                view.stopLoading();
                dismiss();
                return;
            }
            super.onPageStarted(view, url, favicon);
            if (!mIsDetached && (mLoadingDlg != null) && !mLoadingDlg.isShowing()) {
                mLoadingDlg.show();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            SDKLogger.i(AuthWebViewClient.class, "onPageFinished URL: " + url);
            super.onPageFinished(view, url);
            if (!mIsDetached && (mLoadingDlg != null)) {
                mLoadingDlg.dismiss();
            }
            // First finished page makes the window visible again after initWindow set alpha to 0.
            getWindow().getAttributes().alpha = 1.0f;
            getWindow().setAttributes(getWindow().getAttributes());
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the request, so that page does not load.
            handler.cancel();
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            // scale the title bar and close button along with the page zoom, by the change since
            // the last scale; a wrap-content height is left as it is
            if (mTitleContainer != null && mCloseImage != null) {
                ViewGroup.LayoutParams rlp = mTitleContainer.getLayoutParams();
                if (rlp.height > 0) {
                    // Only a fixed pixel height is scaled, e.g. 100 at old 1.0 and new 1.5 becomes
                    // 150.
                    rlp.height = (int) (rlp.height * newScale / oldScale);
                }
                RelativeLayout.LayoutParams closeLp = (RelativeLayout.LayoutParams) mCloseImage.getLayoutParams();
                // Truncated by the int cast, e.g. a 16px margin at 1.0 to 1.5 becomes 24.
                closeLp.rightMargin = (int) (closeLp.rightMargin * newScale / oldScale);
                mCloseImage.setLayoutParams(closeLp);
                mTitleContainer.setLayoutParams(rlp);
            }
        }
    }

    private void handleRedirectUrl(String url) {
        // The redirect URL is parsed into a Bundle of its parameters.
        Bundle values = StringUtil.parseUrl(url);

        String errorType = values.getString("error");
        String errorCode = values.getString("error_code");
        String code = values.getString("code");

        // Either an "error" or an "error_code" parameter gives errCode -1; otherwise 0. The code
        // is passed on either way and may be null.
        if (errorType != null || errorCode != null) {
            notifyThirdPartOAuth(mContext, mReq, -1, code, mAppId);
        } else {
            notifyThirdPartOAuth(mContext, mReq, 0, code, mAppId);
        }
    }

    private static void notifyThirdPartOAuth(Context context, SendAuthToYX.Req req, int errorCode, String code, String appId) {
        SDKLogger.i(AuthWebViewClient.class, "notify third part app error code=" + errorCode + ",code=" + code);
        // transaction and state are copied from the request so the app can match the response to
        // its request.
        SendAuthToYX.Resp resp = new SendAuthToYX.Resp();
        resp.errCode = errorCode;
        resp.transaction = req.transaction;
        resp.state = req.state;
        resp.code = code;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        notifyThirdPartApp(context, bundle, appId);
    }

    private static void notifyThirdPartApp(Context context, Bundle bundle, String appId) {
        SDKLogger.i(AuthWebViewClient.class, "notify third part app ");
        if (context != null && bundle != null) {
            Intent intent = new Intent();
            // The target is the calling app's own activity, e.g. package com.example.app gives
            // com.example.app.yxapi.YXEntryActivity.
            intent.setClassName(context.getPackageName(), context.getPackageName() + ".yxapi." + "YXEntryActivity");
            intent.putExtras(bundle);
            intent.putExtra("_yxmessage_sdkVersion", YXMessageProtocol.SDK_VERSION);
            intent.putExtra("_yxmessage_appPackage", "im.yixin");
            String protocolData = "yixin://onresp?appid=" + appId;
            intent.putExtra("_yxmessage_content", protocolData);
            // The checksum covers protocolData plus "10002", matching the sdkVersion extra
            // (YXMessageProtocol.SDK_VERSION); both must change together.
            intent
                    .putExtra("_yxmessage_checksum",
                            YXMessageUtil.generateCheckSum(protocolData + "10002",
                                    "im.yixin"));
            // NEW_TASK is required because the context may be the application context, not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A failed launch, such as a missing YXEntryActivity, is only logged; the caller is
            // not told.
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                SDKLogger.e(YXAuthDialog.class, "notifyThirdPartApp - send fail", e);
            }
        }
    }

    /**
     * Blocking HTTP GET that revokes the given token; true only when the JSON response's "code" is
     * 1. Any exception, whether from the network, malformed JSON or a missing "code" key, gives
     * false.
     */
    public static boolean cancelOAuth(String token) {
        boolean success = true;
        String cancelUrl = "https://game.yixin.im/api/unauthorize?access_token=" + token;
        SDKLogger.i(YXAuthDialog.class, "cancelOauth");
        int code = 0;
        try {
            String response = SDKHttpUtils.getInstance().get(cancelUrl, null);
            SDKLogger.i(YXAuthDialog.class, "cancelOauth response=" + response);
            JSONObject jObject = new JSONObject(response);

            if (jObject != null) {
                code = jObject.getInt("code");
            }
            if (code == 1) {
                success = true;
            } else {
                success = false;
            }
        } catch (Exception ex) {
            SDKLogger.i(YXAuthDialog.class, "cancelOauth failed!");
            success = false;
        }
        return success;
    }

}
