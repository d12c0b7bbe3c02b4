package com.daltano.watercat.widget

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream

/**
 * A [WebView] that hands its page events to one [Listener]. Its [VideoChromeClient] also shows
 * fullscreen video in the views the host names.
 */
class AdvancedWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    interface Listener {
        fun onProgressChanged(progress: Int)
        fun onReceivedTitle(title: String)
        fun onReceivedIcon(icon: Bitmap)
        fun onPageStarted(url: String, favicon: Bitmap?)
        fun onPageFinished(url: String)
        fun onPageError(errorCode: Int, description: String, failingUrl: String)
        fun onMediaDetected(url: String)
        fun onOpenNewTab(url: String)
        fun onHitTestResult(result: HitTestResult)
        fun onDownloadStart(url: String, fromPage: String, userAgent: String)
        fun onUpdateVisitedHistory(url: String, isReload: Boolean, backOrForward: Boolean)
    }

    interface ToggledFullscreenCallback {
        fun toggledFullscreen(fullscreen: Boolean)
    }

    private var activity: Activity? = null
    private var listener: Listener? = null
    private val chromeClient = VideoChromeClient()
    private var blockAds = false
    private var geolocationEnabled = false
    private var backOrForward = false
    private var requestClose = false
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Desktop mode sends a desktop user agent and lays pages out at desktop width; mobile mode goes
     * back to the default agent. The page reloads either way.
     */
    var isDesktopMode = false
        set(value) {
            field = value
            settings.userAgentString = if (value) DESKTOP_USER_AGENT else null
            settings.useWideViewPort = value
            settings.loadWithOverviewMode = value
            reload()
        }

    @SuppressLint("SetJavaScriptEnabled")
    fun init(activity: Activity?, listener: Listener) {
        this.activity = activity
        this.listener = listener
        settings.javaScriptEnabled = true
        webViewClient = PageClient()
        webChromeClient = chromeClient
        setDownloadListener { url, userAgent, _, _, _ -> listener.onDownloadStart(url, this.url ?: "", userAgent) }
        // false lets the long press go on to the context menu the listener may register.
        setOnLongClickListener {
            listener.onHitTestResult(hitTestResult)
            false
        }
    }

    override fun getWebChromeClient(): VideoChromeClient = chromeClient

    override fun goBack() {
        backOrForward = true
        super.goBack()
    }

    override fun goForward() {
        backOrForward = true
        super.goForward()
    }

    fun setBlockPopups(block: Boolean) {
        settings.javaScriptCanOpenWindowsAutomatically = !block
        settings.setSupportMultipleWindows(!block)
    }

    fun setBlockAds(block: Boolean) {
        blockAds = block
    }

    fun setGeolocationEnabled(enabled: Boolean) {
        geolocationEnabled = enabled
        settings.setGeolocationEnabled(enabled)
    }

    fun setIncognito(enabled: Boolean) {
        CookieManager.getInstance().setAcceptCookie(!enabled)
        settings.cacheMode = if (enabled) WebSettings.LOAD_NO_CACHE else WebSettings.LOAD_DEFAULT
    }

    /**
     * True once the page asked to close its window.
     */
    fun isRequestClose() = requestClose

    fun onDestroy() = destroy()

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode != REQUEST_CODE_FILE_PICKER) return
        fileCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent))
        fileCallback = null
    }

    private inner class PageClient : WebViewClient() {

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            listener?.onPageStarted(url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String) {
            listener?.onPageFinished(url)
        }

        @Suppress("OverridingDeprecatedMember", "DEPRECATION")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            listener?.onPageError(errorCode, description, failingUrl)
        }

        override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
            listener?.onUpdateVisitedHistory(url, isReload, backOrForward)
            backOrForward = false
        }

        override fun onLoadResource(view: WebView, url: String) {
            val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url))
            if (type != null && (type.startsWith("video/") || type.startsWith("audio/"))) {
                listener?.onMediaDetected(url)
            }
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val host = request.url.host ?: return null
            return if (blockAds && AD_HOSTS.any { host == it || host.endsWith(".$it") }) {
                WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
            } else null
        }
    }

    inner class VideoChromeClient : WebChromeClient() {

        private var loadingView: View? = null
        private var videoView: ViewGroup? = null
        private var nonVideoViews: Array<out View> = emptyArray()
        private var nonVideoVisibility = IntArray(0)
        private var fullscreenCallback: ToggledFullscreenCallback? = null
        private var customViewCallback: CustomViewCallback? = null

        fun setLoadingView(view: View) {
            loadingView = view
        }

        fun setActivityVideoView(view: ViewGroup) {
            videoView = view
        }

        fun setActivityNonVideoView(vararg views: View) {
            nonVideoViews = views
        }

        fun setOnToggledFullscreen(callback: ToggledFullscreenCallback) {
            fullscreenCallback = callback
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            listener?.onProgressChanged(newProgress)
        }

        override fun onReceivedTitle(view: WebView, title: String) {
            listener?.onReceivedTitle(title)
        }

        override fun onReceivedIcon(view: WebView, icon: Bitmap) {
            listener?.onReceivedIcon(icon)
        }

        /**
         * A popup opens as a new tab when the link under the touch is known; no window is made here.
         */
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
            val url = view.hitTestResult.extra ?: return false
            listener?.onOpenNewTab(url)
            return false
        }

        override fun onCloseWindow(window: WebView) {
            requestClose = true
        }

        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            callback.invoke(origin, geolocationEnabled, false)
        }

        override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
            val activity = activity ?: return false
            fileCallback?.onReceiveValue(null)
            fileCallback = filePathCallback
            activity.startActivityForResult(fileChooserParams.createIntent(), REQUEST_CODE_FILE_PICKER)
            return true
        }

        override fun getVideoLoadingProgressView(): View? = loadingView

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            customViewCallback = callback
            nonVideoVisibility = IntArray(nonVideoViews.size) { nonVideoViews[it].visibility }
            nonVideoViews.forEach { it.visibility = View.INVISIBLE }
            videoView?.apply {
                addView(view)
                visibility = View.VISIBLE
            }
            fullscreenCallback?.toggledFullscreen(true)
        }

        override fun onHideCustomView() {
            videoView?.apply {
                removeAllViews()
                visibility = View.GONE
            }
            nonVideoViews.forEachIndexed { i, it -> it.visibility = nonVideoVisibility[i] }
            customViewCallback?.onCustomViewHidden()
            customViewCallback = null
            fullscreenCallback?.toggledFullscreen(false)
        }
    }

    companion object {
        private const val REQUEST_CODE_FILE_PICKER = 51426
        private const val DESKTOP_USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0.4430.93 Safari/537.36"
        private val AD_HOSTS = arrayOf("doubleclick.net", "googlesyndication.com", "googleadservices.com", "adservice.google.com")
    }
}
