/*
 * Wraps a DyWebView in a FrameLayout and forwards loading, progress, URL and client setters to it.
 * The WebSettings are applied each time the view attaches to a window. Headers kept by
 * setHeaderParams go with every later loadUrl call.
 */
package com.ss.android.dypay.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

class DyJsWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Created and added during construction, so the forwarding methods work before the view is
     * attached.
     */
    val webView: WebView = DyWebView(context)
    private var  headerParams: Map<String, String>? = null
    init {
        attachWebView()
    }

    /**
     * Runs on every attach, so any of these settings a caller changed through settings beforehand
     * is overwritten when the view enters a window.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        settings.javaScriptEnabled = true
        settings.defaultTextEncodingName = "UTF-8"
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.domStorageEnabled = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.mediaPlaybackRequiresUserGesture = false
        settings.savePassword = false
        settings.allowFileAccess = false
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        webView.isVerticalScrollBarEnabled = true
    }

    fun attachWebView() {
        addView(webView)
    }
    /**
     * A null argument is ignored, so headers cannot be cleared here; once set, they apply to all
     * later loads.
     */
    fun setHeaderParams(headers: Map<String, String>?) {
        if (headers != null) {
            this.headerParams = headers
        }
    }

    fun loadUrl(url: String?) {
        // Null or empty URLs are dropped without any callback.
        if (url.isNullOrEmpty()) return
        val headers = headerParams
        if (headers != null) {
            webView.loadUrl(url, headers)
        } else {
            webView.loadUrl(url)
        }
    }

    fun getProgress(): Int = webView.progress

    val settings: WebSettings get() = webView.settings

    /**
     * Gives an empty string while the WebView has no URL.
     */
    fun getUrl(): String = webView.url ?: ""

    fun setWebChromeClient(chromeClient: WebChromeClient) {
        webView.webChromeClient = chromeClient
    }

    fun setWebViewClient(client: WebViewClient) {
        webView.webViewClient = client
    }
}
