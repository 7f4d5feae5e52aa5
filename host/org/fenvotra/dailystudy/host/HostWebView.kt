package org.fenvotra.dailystudy.host

import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.WebView

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/**
 * Host stand-in: Robolectric's WebView loads nothing and fires no page callbacks. This one gives
 * the WebViewClient onPageStarted and onPageFinished after each load, with the URL the device's
 * WebView reports: a load of data with a base URL that is no web address is shown as its data URL.
 */
@Implements(WebView::class)
class HostWebView : ShadowWebView() {

    @RealObject
    private lateinit var webView: WebView

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        pageLoaded(url)
    }

    @Implementation
    override fun loadData(data: String, mimeType: String?, encoding: String?) {
        super.loadData(data, mimeType, encoding)
        pageLoaded("data:$mimeType,$data")
    }

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        pageLoaded(
            if (baseUrl?.contains("://") == true) historyUrl ?: "about:blank"
            else "data:$mimeType;charset=$encoding;base64," + Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP)
        )
    }

    private fun pageLoaded(url: String) {
        Handler(Looper.getMainLooper()).post {
            webViewClient?.onPageStarted(webView, url, null)
            webViewClient?.onPageFinished(webView, url)
        }
    }
}
