/*
 * Shows one browser tab: an AdvancedWebView with a toolbar, a progress bar, swipe-to-refresh and a
 * find-in-page bar, and mirrors the page's title, icon and address into the tab strip through a
 * DisplayCallbacks parent found by fragment tag. Web view events arrive through the
 * AdvancedWebView.Listener methods. Most of them first check that the view exists and the Realm is
 * usable, then update the UI and write history, bookmark or homepage rows through the fragment's
 * Realm. The fragment's own tag holds its tab id, which every parent call and media lookup uses.
 * Detected media URLs become MediaRecordWriter jobs on the tab's executor, which probe them with
 * OkHttp and store WebMedia rows in a separate Realm.
 */
package com.daltano.watercat.fragment

import android.animation.ObjectAnimator
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.utils.MDUtil
import com.daltano.watercat.R
import com.daltano.watercat.ViewIds
import com.daltano.watercat.dialog.NewTaskDialog
import com.daltano.watercat.download.QueueManager
import com.daltano.watercat.extension.removeChangeListenerSafely
import com.daltano.watercat.model.DatabaseMigration
import com.daltano.watercat.model.WebBookmark
import com.daltano.watercat.model.WebHistory
import com.daltano.watercat.model.WebHomepage
import com.daltano.watercat.model.WebMedia
import com.daltano.watercat.settings.AppSettings
import com.daltano.watercat.util.AppUtils
import com.daltano.watercat.util.DocumentFileUtils
import com.daltano.watercat.util.SuspendAction
import com.daltano.watercat.util.ViewUtils
import com.daltano.watercat.util2.contentDisposition
import com.daltano.watercat.util2.contentLength
import com.daltano.watercat.util2.contentType
import com.daltano.watercat.util2.exists
import com.daltano.watercat.util2.isRealmValid
import com.daltano.watercat.util2.noData
import com.daltano.watercat.util2.openWebsite
import com.daltano.watercat.util2.parseIntOrDefault
import com.daltano.watercat.widget.AdvancedWebView
import com.daltano.watercat.widget.SmoothTextView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.kotlin.where
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Date
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.suspendCancellableCoroutine
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import okhttp3.OkHttpClient
import okhttp3.Request
import org.koin.android.ext.android.inject

class BrowserTabFragment : ArgsFragment(),
    AdvancedWebView.Listener,
    Refreshable,
    SearchQueryListener,
    Toolbar.OnMenuItemClickListener,
    View.OnClickListener,
    WebView.FindListener,
    RealmChangeListener<WebBookmark>,
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Its preferences hold the toggles read here, such as the media catcher and the YouTube notice
     * flag, and are watched by onSharedPreferenceChanged.
     */
    private val settings: AppSettings by inject()

    /**
     * Used only by fetchResourceInfo for the media probes.
     */
    private val client: OkHttpClient by inject()

    /**
     * Opened on first use on the UI thread and closed in onDestroyView; the listener methods test
     * it with isRealmValid before touching it.
     */
    private val realm by lazy { Realm.getDefaultInstance() }

    /**
     * Job for the tab's browserTask. It skips tabs that have closed, asks fetchResourceInfo for a
     * WebMedia, and inserts it in one transaction. use closes the Realm on every path, including
     * the early return from the catch.
     */
    private inner class MediaRecordWriter(private val tabId: Int, private val url: String, private val userAgent: String?, private val referer: String?, private val title: String?) : SuspendAction {
        override suspend fun perform() {
            // A tab closed before the job ran is skipped without opening a Realm.
            if (BrowserFragment.tabsById.indexOfKey(tabId) < 0) {
                return
            }
            // A Realm of its own on the worker thread, because Realm instances cannot be used on a
            // thread other than the one that opened them.
            val mediaRealm = Realm.getInstance(DatabaseMigration.tempConfiguration)
            mediaRealm.use {
                // A media URL that is already stored, not video or audio, or unreachable gives no record.
                val record = try {
                    fetchResourceInfo(it, tabId, url, userAgent, referer, title)
                } catch (e: Exception) {
                    return
                }
                it.beginTransaction()
                it.insertOrUpdate(record)
                it.commitTransaction()
            }
        }
    }

    /**
     * The parent browser found in onAttach. Several calls below use callback!!, so that fragment
     * must be present.
     */
    private var callback: DisplayCallbacks? = null
    /**
     * Non-null while the YouTube notice is on screen, so onPageFinished never stacks a second one;
     * onDismiss resets it.
     */
    private var youtubeDialog: MaterialDialog? = null
    /**
     * URL of the last page start. onUpdateVisitedHistory records history only for this URL, and
     * onPageError matches it together with historyId.
     */
    private var currentUrl: String? = null
    /**
     * Icon sent to the strip. It is cleared when a page starts or progress falls back, filled from
     * the page's icon or the tinted globe default, and also saved as a file with new bookmarks and
     * homepage entries.
     */
    private var favicon: Drawable? = null
    /**
     * rowId of the last history row this tab inserted; 0 until the first one.
     */
    private var historyId: Long = 0L
    /**
     * Async query result for the current URL; it is watched so the star icon follows it, and
     * detached in loadBookmark and onDestroyView.
     */
    private var bookmark: WebBookmark? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The lookup uses the activity's fragment manager, not the parent fragment's, so the
        // browser must be added there under this tag.
        callback = requireActivity().supportFragmentManager.findFragmentByTag("BrowserActivity_") as DisplayCallbacks?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_browser_tab, container, false)
    }

    /**
     * Wires the web view, toolbar, refresh and find bar. On first creation the tab loads its
     * "query_search" argument and reports itself to the parent. On recreation the title, address
     * and navigation state come from the saved bundle instead.
     */
    @Suppress("deprecation")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<AdvancedWebView>(ViewIds.webView).apply {
            init(this@BrowserTabFragment.activity, this@BrowserTabFragment)
            setFindListener(this@BrowserTabFragment)
            webChromeClient.setLoadingView(
                LayoutInflater.from(this@BrowserTabFragment.context).inflate(R.layout.view_loading_video, view as ViewGroup, false)
            )
            webChromeClient.setActivityVideoView(view.findViewById<ViewGroup>(R.id.videoLayout))
            webChromeClient.setActivityNonVideoView(
                requireView().findViewById<Toolbar>(ViewIds.toolbar),
                requireView().findViewById<SwipeRefreshLayout>(ViewIds.refreshLayout),
                requireView().findViewById<LinearLayout>(ViewIds.widget_frame)
            )
            // Fullscreen sets FLAG_FULLSCREEN and FLAG_KEEP_SCREEN_ON and low-profile system UI;
            // leaving clears both flags with inverted masks and restores visible UI. Reassigning
            // attributes is what applies the edited params to the window.
            webChromeClient.setOnToggledFullscreen(object : AdvancedWebView.ToggledFullscreenCallback {
                override fun toggledFullscreen(fullscreen: Boolean) {
                    activity?.window?.apply {
                        val params = attributes
                        if (fullscreen) {
                            params.flags = params.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            attributes = params
                            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
                        } else {
                            params.flags = (params.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()) and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.inv()
                            attributes = params
                            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                        }
                    }
                }
            })
        }
        requireView().findViewById<Toolbar>(ViewIds.toolbar).apply {
            inflateMenu(R.menu.menu_browser)
            setOnMenuItemClickListener(this@BrowserTabFragment)
            setNavigationOnClickListener(this@BrowserTabFragment)
            // Each external-browser item is shown only when its intent resolves on this device.
            // Firefox counts as present if either Mozilla component resolves, the same order
            // onMenuItemClick tries them in.
            menu.apply {
                // open website in Google Chrome and check availability
                findItem(R.id.action_open_in_chrome).isVisible = Intent(Intent.ACTION_VIEW, Uri.parse("googlechrome://navigate?url=http://google.com"))
                    .resolveActivity(requireContext().packageManager) != null

                // open website in Firefox and check availability
                findItem(R.id.action_open_in_firefox).isVisible =
                    createFirefoxIntent("http://google.com").resolveActivity(requireContext().packageManager) != null ||
                            createRocketIntent("http://google.com").resolveActivity(requireContext().packageManager) != null
            }
        }
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.refreshLayout).apply {
            setColorSchemeColors(
                ContextCompat.getColor(context, R.color.colorAccent),
                ContextCompat.getColor(context, R.color.url_text_color)
            )
            // Pull-to-refresh reloads the page, and onPageFinished or onPageError turns the
            // spinner off.
            setOnRefreshListener {
                isRefreshing = true
                requireView().findViewById<AdvancedWebView>(ViewIds.webView).reload()
            }
        }
        // Registered per view and unregistered in onDestroyView; onSharedPreferenceChanged calls
        // requireView, so it must not outlive the view.
        settings.preferences.registerOnSharedPreferenceChangeListener(this)
        // "query_search" must be set, as newInstance does, or the !! below throws.
        if (savedInstanceState == null) {
            requireView().findViewById<AdvancedWebView>(ViewIds.webView).loadUrl(requireArguments().getString("query_search")!!)
            requireView().findViewById<TextView>(ViewIds.tvURL).text = requireView().findViewById<AdvancedWebView>(ViewIds.webView).url
            // The parent hears about this tab once, on first creation only, with the tab id from
            // the tag and the openDirectly flag from the arguments.
            callback!!.showItemToggle(tag.parseIntOrDefault(), requireView().findViewById<TextView>(ViewIds.tvURL).text, requireArguments().getBoolean("openDirectly"))
        } else {
            requireView().findViewById<SmoothTextView>(ViewIds.title).text = savedInstanceState.getCharSequence("pageTitle")
            requireView().findViewById<TextView>(ViewIds.tvURL).text = savedInstanceState.getCharSequence("pageUrl")
            // restoreState brings back the web view's back and forward list.
            requireView().findViewById<AdvancedWebView>(ViewIds.webView).restoreState(savedInstanceState)
        }
        // Runs after either branch, so the menu item matches the web view's current mode.
        updateDesktopMenuItem()

        // button1 steps backward through the find matches and button2 forward.
        requireView().findViewById<AppCompatImageView>(ViewIds.button1).setOnClickListener {
            requireView().findViewById<AdvancedWebView>(ViewIds.webView).findNext(false)
        }
        requireView().findViewById<AppCompatImageView>(ViewIds.button2).setOnClickListener {
            requireView().findViewById<AdvancedWebView>(ViewIds.webView).findNext(true)
        }
        // The clear button works in two steps: with text it only empties the field, and a press on
        // the empty field clears the highlights and hides the find bar and the keyboard.
        requireView().findViewById<AppCompatImageView>(ViewIds.button3).setOnClickListener {
            if (requireView().findViewById<EditText>(ViewIds.input).text.isNotEmpty()) {
                requireView().findViewById<EditText>(ViewIds.input).setText("")
            } else {
                requireView().findViewById<AdvancedWebView>(ViewIds.webView).clearMatches()
                requireView().findViewById<EditText>(ViewIds.input).clearFocus()
                requireView().findViewById<LinearLayout>(ViewIds.widget_frame).visibility = View.GONE
                ViewUtils.hideKeyboard(context!!, requireView().findViewById<EditText>(ViewIds.input))
            }
        }
        // Tapping the address area hands the current URL to the parent's start page for editing,
        // with an empty string when the view has no URL.
        requireView().findViewById<LinearLayout>(ViewIds.content).setOnClickListener {
            callback!!.editAddress(this, requireView().findViewById<AdvancedWebView>(ViewIds.webView).url ?: "")
        }
        // Only the IME search action runs the search; findAllAsync reports its counts through
        // onFindResultReceived.
        requireView().findViewById<EditText>(ViewIds.input).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                requireView().findViewById<AdvancedWebView>(ViewIds.webView).findAllAsync(requireView().findViewById<EditText>(ViewIds.input).text.toString())
                true
            } else {
                false
            }
        }
    }

    override fun onDestroy() {
        view?.findViewById<AdvancedWebView>(ViewIds.webView)?.onDestroy()
        super.onDestroy()
    }

    /**
     * The preference listener and the bookmark watch are removed before the Realm closes, because
     * the watched bookmark belongs to that Realm.
     */
    override fun onDestroyView() {
        settings.preferences.unregisterOnSharedPreferenceChangeListener(this)
        bookmark.removeChangeListenerSafely(this)
        realm.close()
        super.onDestroyView()
    }

    /**
     * Pauses the web view, then requests transient media audio focus with a listener that ignores
     * every change; API levels above O use AudioFocusRequest, lower ones the deprecated
     * stream-type call.
     */
    override fun onPause() {
        view?.findViewById<AdvancedWebView>(ViewIds.webView)?.onPause()
        (requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager).apply {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                requestAudioFocus(
                    AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                .build()
                        ).setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener { }
                        .build()
                )
            } else {
                @Suppress("deprecation")
                requestAudioFocus(
                    { },
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                )
            }
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        view?.findViewById<AdvancedWebView>(ViewIds.webView)?.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        view?.findViewById<AdvancedWebView>(ViewIds.webView)?.saveState(outState)
        outState.putCharSequence("pageTitle", requireView().findViewById<SmoothTextView>(ViewIds.title).text)
        outState.putCharSequence("pageUrl", requireView().findViewById<TextView>(ViewIds.tvURL).text)
        super.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        view?.findViewById<AdvancedWebView>(ViewIds.webView)?.onActivityResult(requestCode, resultCode, intent)
    }

    /**
     * A value below the bar's current one means a new load began: the bar jumps back without
     * animation and the strip icon is cleared. Otherwise the bar animates up over 700 ms, for
     * example from 30 to 80.
     */
    override fun onProgressChanged(progress: Int) {
        if (view?.findViewById<MaterialProgressBar>(ViewIds.progress) != null && realm.isRealmValid()) {
            if (requireView().findViewById<MaterialProgressBar>(ViewIds.progress).progress > progress) {
                requireView().findViewById<MaterialProgressBar>(ViewIds.progress).progress = progress
                favicon = null
                callback!!.showItem(tag.parseIntOrDefault(), requireView().findViewById<SmoothTextView>(ViewIds.title).text, favicon)
            } else {
                ObjectAnimator.ofInt(requireView().findViewById<MaterialProgressBar>(ViewIds.progress), "progress", progress).apply {
                    interpolator = DecelerateInterpolator()
                    duration = 700L
                }.start()
            }
        }
    }

    /**
     * The title is written into the title field of the first history row with this URL.
     */
    override fun onReceivedTitle(title: String) {
        if (view?.findViewById<TextView>(ViewIds.tvURL) != null && realm.isRealmValid()) {
            requireView().findViewById<SmoothTextView>(ViewIds.title)?.text = title
            // The strip keeps the current favicon while only the title changes.
            callback!!.showItem(tag.parseIntOrDefault(), title, favicon)
            val url = requireView().findViewById<AdvancedWebView>(ViewIds.webView).url
            realm.executeTransaction {
                it.where<WebHistory>().equalTo("url", url).findFirst()?.title = title
            }
        }
    }

    /**
     * The bitmap becomes the strip icon at once; HistoryIconUpdater then saves it as a file and
     * fills empty icon fields of matching rows in one transaction.
     */
    override fun onReceivedIcon(icon: Bitmap) {
        if (view?.findViewById<TextView>(ViewIds.tvURL) != null && realm.isRealmValid()) {
            favicon = BitmapDrawable(resources, icon)
            callback!!.showItem(tag.parseIntOrDefault(), requireView().findViewById<SmoothTextView>(ViewIds.title).text, favicon)
            val url = requireView().findViewById<AdvancedWebView>(ViewIds.webView).url
            // When the fragment is detached the method returns before any database write, but
            // after the strip was already updated.
            val context = context ?: return
            realm.executeTransaction {
                HistoryIconUpdater(context, icon, url).execute(it)
            }
        }
    }

    /**
     * Storing the query as the argument makes a later fresh view creation load this URL instead of
     * the first one.
     */
    override fun onSearchQuery(query: String) {
        requireArguments().putString("query_search", query)
        requireView().findViewById<AdvancedWebView>(ViewIds.webView).loadUrl(query)
    }

    /**
     * Records the starting URL for onUpdateVisitedHistory, shows the progress bar, clears the
     * strip icon and sets the forward item's visibility from canGoForward.
     */
    override fun onPageStarted(url: String, favicon: Bitmap?) {
        if (view?.findViewById<TextView>(ViewIds.tvURL) != null && realm.isRealmValid()) {
            currentUrl = url
            requireView().findViewById<TextView>(ViewIds.tvURL).text = url
            requireView().findViewById<SmoothTextView>(ViewIds.title).text = requireView().findViewById<AdvancedWebView>(ViewIds.webView).title
            requireView().findViewById<MaterialProgressBar>(ViewIds.progress).visibility = View.VISIBLE
            this.favicon = null
            callback!!.showItem(tag.parseIntOrDefault(), requireView().findViewById<SmoothTextView>(ViewIds.title).text, this.favicon)
            requireView().findViewById<Toolbar>(ViewIds.toolbar).menu.apply {
                findItem(R.id.action_forward).isVisible = requireView().findViewById<AdvancedWebView>(ViewIds.webView).canGoForward()
            }
        }
    }

    /**
     * Ends the progress and refresh indicators and falls back to the default icon if the page sent
     * none.
     */
    override fun onPageFinished(url: String) {
        if (view?.findViewById<TextView>(ViewIds.tvURL) != null && realm.isRealmValid()) {
            requireView().findViewById<TextView>(ViewIds.tvURL).text = url
            requireView().findViewById<MaterialProgressBar>(ViewIds.progress).visibility = View.GONE
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.refreshLayout).isRefreshing = false
            if (favicon == null) {
                favicon = createFavicon(requireContext())
            }
            callback!!.showItem(tag.parseIntOrDefault(), requireView().findViewById<SmoothTextView>(ViewIds.title).text, favicon)

            val host = Uri.parse(url).host
            // The notice appears for any host containing youtube.com, for example m.youtube.com.
            // The positive button stores the flag so the notice stops. Dismissing it any other way
            // leaves the flag set, so it shows again on the next finished load.
            if (youtubeDialog == null && settings.preferences.getBoolean("hasNotifyYoutubePolicy", true)
                && host?.contains("youtube.com") == true
            ) {
                MaterialDialog(context!!).apply {
                    title(R.string.notice)
                    message(R.string.youtube_policies_warning)
                    positiveButton {
                        settings.preferences.edit().putBoolean("hasNotifyYoutubePolicy", false).apply()
                    }
                    onDismiss {
                        youtubeDialog = null
                    }
                    youtubeDialog = this
                    show()
                }
            }
        }
    }

    /**
     * Shows the failing address and the default icon, and refreshes the forward item's visibility.
     */
    override fun onPageError(errorCode: Int, description: String, failingUrl: String) {
        if (view?.findViewById<TextView>(ViewIds.tvURL) != null && realm.isRealmValid()) {
            requireView().findViewById<TextView>(ViewIds.tvURL).text = failingUrl
            requireView().findViewById<SmoothTextView>(ViewIds.title).text = requireView().findViewById<AdvancedWebView>(ViewIds.webView).title
            requireView().findViewById<MaterialProgressBar>(ViewIds.progress).visibility = View.GONE
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.refreshLayout).isRefreshing = false
            favicon = createFavicon(requireContext())
            callback!!.showItem(tag.parseIntOrDefault(), requireView().findViewById<SmoothTextView>(ViewIds.title).text, favicon)
            requireView().findViewById<Toolbar>(ViewIds.toolbar).menu.apply {
                findItem(R.id.action_forward).isVisible = requireView().findViewById<AdvancedWebView>(ViewIds.webView).canGoForward()
            }
            // The row must match both historyId and currentUrl. State 1 marks it as failed, and
            // HistoryIconUpdater and other state-0 queries then skip it.
            realm.executeTransaction {
                val history = it.where<WebHistory>().equalTo("id", historyId).equalTo("url", currentUrl).findFirst()
                if (history != null) {
                    history.state = 1
                }
            }
        }
    }

    /**
     * Gated by the enableMediaCatcher preference, which defaults to on. Title, user agent and page
     * URL are read here on the UI thread, since WebView getters must be called there, and passed
     * to the worker job.
     */
    override fun onMediaDetected(url: String) {
        if (view?.findViewById<TextView>(ViewIds.tvURL) != null && realm.isRealmValid() && settings.preferences.getBoolean("enableMediaCatcher", true)) {
            val title = requireView().findViewById<AdvancedWebView>(ViewIds.webView).title
            val userAgent = requireView().findViewById<AdvancedWebView>(ViewIds.webView).settings?.userAgentString
            val referer = requireView().findViewById<AdvancedWebView>(ViewIds.webView).url
            val requestId = tag.parseIntOrDefault()

            // The tabsById snapshot gives null for a closed tab, in which case nothing is queued.
            BrowserFragment.tabsById[requestId]?.browserTask?.submit(
                MediaRecordWriter(requestId, url, userAgent, referer, title)
            )
        }
    }

    /**
     * A page's request for a new window opens a new tab that is shown at once.
     */
    override fun onOpenNewTab(url: String) {
        if (view?.findViewById<TextView>(ViewIds.tvURL) != null && realm.isRealmValid()) {
            callback?.openUrl(url, true)
        }
    }

    /**
     * The item offers the opposite of the current mode: desktop mode shows the mobile-mode title
     * with a phone icon, and vice versa.
     */
    private fun updateDesktopMenuItem() {
        val toolbar = requireView().findViewById<Toolbar>(ViewIds.toolbar)
        if (requireView().findViewById<AdvancedWebView>(ViewIds.webView).isDesktopMode) {
            toolbar.menu.findItem(R.id.action_desktop_mobile_mode)
                .setTitle(R.string.mobile_mode)
                .setIcon(R.drawable.baseline_phone_android_24)
        } else {
            toolbar.menu.findItem(R.id.action_desktop_mobile_mode)
                .setTitle(R.string.desktop_mode)
                .setIcon(R.drawable.baseline_desktop_windows_24)
        }
    }

    /**
     * Explicit component intents; FLAG_ACTIVITY_NEW_TASK starts the other browser in its own task.
     */
    private fun createFirefoxIntent(url: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .setComponent(ComponentName("org.mozilla.firefox", "org.mozilla.firefox.App"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    private fun createRocketIntent(url: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .setComponent(ComponentName("org.mozilla.rocket", "org.mozilla.rocket.activity.MainActivity"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Keeps results that carry extra text and are not unknown, geo or edit-text types. The result
     * is parked in the web view's tag and the view is registered for a context menu;
     * onCreateContextMenu unregisters it again, and onContextItemSelected reads and clears the
     * tag.
     */
    override fun onHitTestResult(result: WebView.HitTestResult) {
        if (view?.findViewById<TextView>(ViewIds.tvURL) != null && realm.isRealmValid() && result.extra != null
            && result.type != WebView.HitTestResult.UNKNOWN_TYPE
            && result.type != WebView.HitTestResult.GEO_TYPE
            && result.type != WebView.HitTestResult.EDIT_TEXT_TYPE
        ) {
            requireView().findViewById<AdvancedWebView>(ViewIds.webView).run {
                tag = result
                registerForContextMenu(this)
            }
        }
    }

    /**
     * ftp links, matched by a case-insensitive prefix, and URLs without a host domain only show a
     * toast; other URLs open the new task dialog.
     */
    override fun onDownloadStart(url: String, fromPage: String, userAgent: String) {
        if (view?.findViewById<TextView>(ViewIds.tvURL) != null && context != null) {
            if (url.startsWith("ftp", true)) {
                Toast.makeText(context, R.string.not_support_ftp, Toast.LENGTH_SHORT).show()
                return
            }
            if (!AppUtils.hasHostDomain(url)) {
                Toast.makeText(context, R.string.bad_url, Toast.LENGTH_SHORT).show()
                return
            }
            NewTaskDialog.show(requireContext(), NewTaskDialog.Config().apply {
                label = url
                referer = fromPage
                title = getDefaultFileName()
                fileName = userAgent
                autoStart = true
                isPrivateBox = true
            })
        }
    }

    /**
     * Every history update clears the strip icon.
     */
    override fun onUpdateVisitedHistory(url: String, isReload: Boolean, backOrForward: Boolean) {
        if (view?.findViewById<TextView>(ViewIds.tvURL) != null && realm.isRealmValid()) {
            callback?.showItem(tag.parseIntOrDefault(), requireView().findViewById<SmoothTextView>(ViewIds.title).text, null)
            // A row is written only when the URL equals the last page start and the load is not a
            // reload. Back and forward navigation refreshes the bookmark state but adds no row,
            // and each new row takes a fresh id from idPool.
            if (url == currentUrl && !isReload) {
                loadBookmark()
                if (backOrForward) {
                    return
                }
                val title = requireView().findViewById<SmoothTextView>(ViewIds.title).text.toString()
                // historyId is reassigned before the transaction, so onPageError matches the row
                // inserted for the current page.
                historyId = QueueManager.idPool.nextHistoryId()
                realm.executeTransaction {
                    val history = WebHistory().apply {
                        rowId = this@BrowserTabFragment.historyId
                        this.url = url
                        this.title = title
                    }
                    it.insertOrUpdate(history)
                }
            }
        }
    }

    /**
     * Closes this tab: the web view is destroyed and the tab id is passed to closeTab.
     */
    override fun onClick(v: View) {
        view?.findViewById<AdvancedWebView>(ViewIds.webView)?.destroy()
        callback?.closeTab(tag.parseIntOrDefault())
    }

    /**
     * The header shows the hit's extra text in a scrollable TextView.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        val result = v.tag as WebView.HitTestResult
        LayoutInflater.from(context).inflate(R.layout.context_menu_url_header, null).apply {
            this as TextView
            movementMethod = ScrollingMovementMethod()
            text = result.extra
            menu.setHeaderView(this)
        }
        // Phone and email hits get message, contact and copy; images get open-in-new-tab and
        // download; every other type gets new tab, copy, share and download.
        when (result.type) {
            WebView.HitTestResult.PHONE_TYPE,
            WebView.HitTestResult.EMAIL_TYPE -> {
                menu.add(0, R.id.send_message, 0, R.string.send_message)
                menu.add(0, R.id.add_to_contact, 0, R.string.add_to_contact)
                menu.add(0, R.id.action_copy, 0, R.string.copy)
            }
            WebView.HitTestResult.IMAGE_TYPE -> {
                menu.add(0, R.id.action_new_tab, 0, R.string.open_image_in_new_tab)
                menu.add(0, R.id.action_download, 0, R.string.download)
            }
            else -> {
                menu.add(0, R.id.action_new_tab, 0, R.string.open_in_new_tab)
                menu.add(0, R.id.action_copy, 0, R.string.copy_url)
                menu.add(0, R.id.action_share, 0, R.string.share_link)
                menu.add(0, R.id.action_download, 0, R.string.download)
            }
        }
        unregisterForContextMenu(requireView().findViewById<AdvancedWebView>(ViewIds.webView))
    }

    /**
     * activeMatchOrdinal counts from 0, so one is added when there are matches: three matches with
     * the second active shows 2/3, and no matches shows 0/0.
     */
    override fun onFindResultReceived(activeMatchOrdinal: Int, numberOfMatches: Int, isDoneCounting: Boolean) {
        if (view?.findViewById<TextView>(ViewIds.tvURL) == null) return
        if (isDoneCounting) {
            val count = activeMatchOrdinal + if (numberOfMatches > 0) 1 else 0
            requireView().findViewById<TextView>(ViewIds.text1).text = "$count/$numberOfMatches"
        }
    }

    /**
     * The parked hit result is read and cleared first, and a selection without one is left
     * unhandled.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        val hitTestResult = requireView().findViewById<AdvancedWebView>(ViewIds.webView).tag as? WebView.HitTestResult ?: return false
        requireView().findViewById<AdvancedWebView>(ViewIds.webView).tag = null
        return when (item.itemId) {
            // Links chosen here open as background tabs, so show is false.
            R.id.action_new_tab -> {
                callback!!.openUrl(hitTestResult.extra, false)
                true
            }
            R.id.action_share -> {
                ViewUtils.shareText(context!!, requireView().findViewById<SmoothTextView>(ViewIds.title).text, hitTestResult.extra)
                true
            }
            R.id.action_download -> {
                NewTaskDialog.show(requireContext(), NewTaskDialog.Config().apply {
                    label = hitTestResult.extra ?: ""
                    fileName = requireView().findViewById<AdvancedWebView>(ViewIds.webView).settings.userAgentString
                    referer = requireView().findViewById<AdvancedWebView>(ViewIds.webView).url
                    isPrivateBox = true
                    autoStart = true
                })
                true
            }
            R.id.action_copy -> {
                ViewUtils.copyToClipboard(context!!, requireView().findViewById<SmoothTextView>(ViewIds.title).text, hitTestResult.extra)
                true
            }
            R.id.send_message -> {
                // Email hits become a mailto: URI with the address also in EXTRA_EMAIL, and phone
                // hits become an sms: URI. Nothing starts when no app resolves the intent.
                val intent = when (hitTestResult.type) {
                    WebView.HitTestResult.EMAIL_TYPE -> {
                        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + hitTestResult.extra!!))
                            .putExtra(Intent.EXTRA_EMAIL, arrayOf(hitTestResult.extra))
                    }
                    else -> {
                        Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", hitTestResult.extra, null))
                    }
                }
                if (intent.resolveActivity(context!!.packageManager) != null) {
                    startActivity(Intent.createChooser(intent, getString(R.string.send_through)))
                }
                true
            }
            // Inserts a raw contact with the email or phone prefilled;
            // finishActivityOnSaveCompleted asks the contacts app to return here once it saves.
            R.id.add_to_contact -> {
                val intent = Intent(Intent.ACTION_INSERT)
                    .setType(ContactsContract.RawContacts.CONTENT_TYPE)
                    .putExtra("finishActivityOnSaveCompleted", true)

                when (hitTestResult.type) {
                    WebView.HitTestResult.EMAIL_TYPE -> {
                        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, hitTestResult.extra)
                    }
                    else -> {
                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, hitTestResult.extra)
                    }
                }
                if (intent.resolveActivity(context!!.packageManager) != null) {
                    startActivity(intent)
                }
                true
            }
            else -> super.onContextItemSelected(item)
        }
    }

    /**
     * Applies browser settings to this tab's web view as they change; keys not listed are ignored.
     * Each open tab with a view has its own registration, so each is updated.
     */
    @Suppress("deprecation")
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        when (key) {
            "blockPopUp" -> requireView().findViewById<AdvancedWebView>(ViewIds.webView).setBlockPopups(sharedPreferences.getBoolean(key, true))
            "enableAdBlocker" -> requireView().findViewById<AdvancedWebView>(ViewIds.webView).setBlockAds(sharedPreferences.getBoolean(key, false))
            "enableCache" -> requireView().findViewById<AdvancedWebView>(ViewIds.webView).settings.setAppCacheEnabled(sharedPreferences.getBoolean(key, true))
            "enableGeolocation" -> requireView().findViewById<AdvancedWebView>(ViewIds.webView).setGeolocationEnabled(sharedPreferences.getBoolean(key, false))
            "enableJavascript" -> requireView().findViewById<AdvancedWebView>(ViewIds.webView).settings.javaScriptEnabled = sharedPreferences.getBoolean(key, true)
            "incognitoMode" -> requireView().findViewById<AdvancedWebView>(ViewIds.webView).setIncognito(sharedPreferences.getBoolean(key, false))
        }
    }

    /**
     * The method returns true for every item, so any toolbar click counts as handled.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            // Firefox is tried first, then the Rocket component; the toast shows only when neither
            // can start.
            R.id.action_open_in_firefox -> try {
                startActivity(createFirefoxIntent(requireView().findViewById<AdvancedWebView>(ViewIds.webView).url))
            } catch (e: ActivityNotFoundException) {
                try {
                    startActivity(createRocketIntent(requireView().findViewById<AdvancedWebView>(ViewIds.webView).url))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, "Firefox seems not installed on your device", Toast.LENGTH_SHORT).show()
                }
            }
            R.id.action_open_in_chrome -> {
                requireContext().openWebsite("googlechrome://navigate?url=" + requireView().findViewById<AdvancedWebView>(ViewIds.webView).url)
            }
            R.id.action_desktop_mobile_mode -> {
                requireView().findViewById<AdvancedWebView>(ViewIds.webView).isDesktopMode = !requireView().findViewById<AdvancedWebView>(ViewIds.webView).isDesktopMode
                updateDesktopMenuItem()
            }
            R.id.action_refresh -> requireView().findViewById<AdvancedWebView>(ViewIds.webView).reload()
            // Goes to the parent's start page for a new tab, as openUrl with null does.
            R.id.action_new_tab -> callback!!.openUrl(null, true)
            R.id.action_find -> {
                requireView().findViewById<LinearLayout>(ViewIds.widget_frame).visibility = View.VISIBLE
                requireView().findViewById<EditText>(ViewIds.input).requestFocusFromTouch()
                ViewUtils.toggleKeyboard(requireContext())
            }
            // Toggles the bookmark for the current URL. An existing one is deleted and its id
            // released. Otherwise a matching history row adds it through addBookmark, or a new
            // WebBookmark gets a fresh id and the favicon saved as a file.
            R.id.action_add_bookmark -> {
                val contentUrl = requireView().findViewById<AdvancedWebView>(ViewIds.webView).url
                val title = requireView().findViewById<SmoothTextView>(ViewIds.title).text.toString()
                val context = context
                // The URL and title were copied into locals first, because the transaction block
                // runs on Realm's background thread.
                realm.executeTransactionAsync({
                    val bookmark = it.where<WebBookmark>().equalTo("url", contentUrl).findFirst()
                    if (bookmark != null) {
                        QueueManager.idPool.releaseBookmarkId(bookmark.bookmarkId)
                        bookmark.deleteFromRealm()
                    } else {
                        val history = it.where<WebHistory>().equalTo("url", contentUrl).findFirst()
                        if (history != null) {
                            history.addBookmark(it)
                        } else {
                            val newBookmark = WebBookmark().apply {
                                bookmarkId = QueueManager.idPool.nextBookmarkId()
                                url = contentUrl
                                this.title = title
                                WebHistory.saveIcon(context!!, (favicon as? BitmapDrawable)?.bitmap, contentUrl)?.let { icon ->
                                    iconPath = icon.filePath
                                }
                            }
                            it.copyToRealm(newBookmark)
                        }
                    }
                }, Realm.Transaction.OnSuccess {
                    // Runs after the commit on the calling thread, and requeries so onChange
                    // updates the star icon.
                    loadBookmark()
                })
            }
            // The homepage holds at most 9 entries: with 9 or more rows the transaction stops and
            // the toast reports the limit. A URL that is already stored is left alone and reported
            // as saved. The two flags are written in the background transaction and read in
            // OnSuccess, which runs after it commits.
            R.id.action_add_to_homepage -> {
                val contentUrl = requireView().findViewById<AdvancedWebView>(ViewIds.webView).url
                val title = requireView().findViewById<SmoothTextView>(ViewIds.title).text.toString()
                val context = requireContext()
                var isSuccessful = 0
                var isMaxiumExceed = false
                realm.executeTransactionAsync({
                    isMaxiumExceed = it.where<WebHomepage>().count() >= 9
                    if (isMaxiumExceed) return@executeTransactionAsync

                    val row = it.where<WebHomepage>().equalTo("url", contentUrl)
                    if (row.noData()) {
                        val homepage = WebHomepage().apply {
                            url = contentUrl
                            this.title = title
                            WebHistory.saveIcon(context, (favicon as? BitmapDrawable)?.bitmap, contentUrl)?.let { savedIcon ->
                                icon = savedIcon.filePath
                            }
                            // A new entry goes to the end: orders 1 to 4 give 5, and an empty
                            // table gives 1.
                            val maxOrder = it.where<WebHomepage>().max("order")
                            order = if (maxOrder == null) 1 else ((maxOrder as Long) + 1L).toInt()
                            rowId = QueueManager.idPool.nextHomepageId()
                        }
                        it.insertOrUpdate(homepage)
                        isSuccessful = 1
                    }
                }, Realm.Transaction.OnSuccess {
                    when {
                        isMaxiumExceed -> {
                            Toast.makeText(context, "You have reached maximum features (9) in Bookmarks.\nUse Folder to group your items!", Toast.LENGTH_LONG).show()
                        }
                        isSuccessful == 1 -> {
                            Toast.makeText(context, "Successfully added to bookmark!", Toast.LENGTH_LONG).show()
                        }
                        else -> {
                            Toast.makeText(context, "URL already saved to bookmark", Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            }
            R.id.action_share -> {
                ViewUtils.shareText(
                    context!!,
                    requireView().findViewById<AdvancedWebView>(ViewIds.webView).title,
                    requireView().findViewById<AdvancedWebView>(ViewIds.webView).url
                )
            }
            R.id.action_forward -> {
                if (requireView().findViewById<AdvancedWebView>(ViewIds.webView).canGoForward()) {
                    requireView().findViewById<AdvancedWebView>(ViewIds.webView).goForward()
                }
            }
        }
        return true
    }

    /**
     * Derives a file name from the page title when it has an extension-like ending. The text after
     * the last dot is cut at the first space, then at the first character that is neither letter
     * nor digit. "clip.mp4 - Site" gives "clip.mp4", "notes.pdf?x" gives "notes.pdf", and a title
     * with no dot or ending in a dot gives null.
     */
    private fun getDefaultFileName(): String? {
        val text = requireView().findViewById<SmoothTextView>(ViewIds.title).text.toString().trim { it <= ' ' }
        if (text.contains('.') && !text.endsWith('.')) {
            val extension = text.substring(text.lastIndexOf('.') + 1, text.length).substringBefore(' ')
            for ((index, char) in extension.withIndex()) {
                try {
                    if (!char.isLetterOrDigit()) {
                        val endExtension = extension.substring(0, index)
                        return text.substring(0, text.lastIndexOf('.') + 1) + endExtension
                    }
                } catch (e: StringIndexOutOfBoundsException) {
                    FirebaseCrashlytics.getInstance().log("getDefaultFileName(), title=$text, extension=$extension, index=$index, char=$char\n${e.message}")
                }
            }
            return text.substring(0, text.lastIndexOf('.') + 1) + extension
        }
        return null
    }

    /**
     * The web view is destroyed before closeTab removes this fragment, the same order onClick
     * uses.
     */
    override fun refresh() {
        if (requireView().findViewById<AdvancedWebView>(ViewIds.webView).isRequestClose()) {
            view?.findViewById<AdvancedWebView>(ViewIds.webView)?.destroy()
            callback?.closeTab(tag.parseIntOrDefault())
        }
    }

    /**
     * The previous listener is removed before a new query starts, so only the current URL's result
     * drives onChange; with a closed Realm no new query is made.
     */
    private fun loadBookmark() {
        bookmark?.removeChangeListener(this)
        if (!realm.isClosed) {
            // asynchronous query; the result is delivered through onChange()
            val bookmark = realm.where<WebBookmark>().equalTo("url", requireView().findViewById<AdvancedWebView>(ViewIds.webView).url).findFirstAsync()
            bookmark.addChangeListener(this)
            this.bookmark = bookmark
        }
    }

    /**
     * An async findFirst that matches nothing yields an invalid object, so isValid picks the
     * filled star for a bookmarked page and the outline star otherwise.
     */
    override fun onChange(t: WebBookmark) {
        requireView().findViewById<Toolbar>(ViewIds.toolbar).menu.findItem(R.id.action_add_bookmark).setIcon(if (t.isValid) R.drawable.baseline_star_24 else R.drawable.baseline_star_border_24)
    }

    /**
     * Decides whether a detected URL is worth storing and builds its WebMedia. An existing row for
     * this tab and URL is refused at once; otherwise a blocking OkHttp GET runs on the caller's
     * thread. Each refusal resumes with an exception, which MediaRecordWriter treats as no record.
     * Every path resumes inside the block, so the coroutine never stays suspended.
     */
    private suspend inline fun fetchResourceInfo(
        realm: Realm, tabId: Int, url: String, userAgent: String?,
        referer: String?, title: String?
    ): WebMedia = suspendCancellableCoroutine { continuation ->
        val existingMedia = realm.where<WebMedia>().equalTo("tabId", tabId).equalTo("url", url)
        if (existingMedia.exists()) continuation.resumeWithException(Exception("Already exists"))
        else {
            Log.d("FragmentBrowserTab", "URL: $url")
            try {
                System.setProperty("http.keepAlive", "false")
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful || BrowserFragment.tabsById.indexOfKey(tabId) < 0 || response.contentType.isNullOrEmpty()) {
                        continuation.resumeWithException(Exception("Cannot fetch file info"))
                        return@use
                    }
                    val contentType = response.contentType ?: ""

                    val file = WebMedia()
                    if (contentType.contains("video/")) file.type = 3
                    else if (contentType.contains("audio/")) file.type = 2
                    else {
                        continuation.resumeWithException(Exception("Unknown file type"))
                        return@use
                    }

                    file.size = response.contentLength
                    val contentDisposition = response.contentDisposition

                    if (contentDisposition != null && contentDisposition.contains("filename=")) {
                        // The greedy prefix makes the last filename= win, and the capture stops at
                        // a quote. For example, attachment; filename="a%20b.mp4" gives a%20b.mp4,
                        // which the decode step turns into "a b.mp4".
                        val fileName = contentDisposition.replace("(?i)^.*filename=\"?([^\"]+)\"?.*$".toRegex(), "$1")
                        file.fileName = fileName.trim { it <= ' ' }
                        try {
                            file.fileName = URLDecoder.decode(file.fileName, "ISO-8859-1")
                        } catch (e: UnsupportedEncodingException) {
                            file.fileName = title
                        }
                    } else if (Uri.parse(url).query == null) {
                        file.fileName = DocumentFileUtils.getFileNameFromUrl(url)
                    } else if (title == null || title.isBlank()) {
                        val mimeType = contentType.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        file.fileName = when (mimeType[0]) {
                            "video" -> "videoplayback"
                            "audio" -> "audioplayback"
                            else -> "file"
                        }
                        if (!contentType.contains("/*")) {
                            file.fileName = file.fileName + "." + mimeType[1]
                        }
                    } else {
                        // For example, the title Song with video/mp4 gives Song.mp4.
                        file.fileName = title
                        if (!contentType.contains("/*")) {
                            file.fileName = file.fileName + "." + contentType.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                        }
                    }
                    file.url = url
                    file.tabId = tabId
                    file.referer = referer
                    file.userAgent = userAgent
                    file.date = Date()
                    // A third tab check comes before an id is drawn from idPool, so a tab that
                    // closed meanwhile consumes no id.
                    if (BrowserFragment.tabsById.indexOfKey(tabId) >= 0) {
                        file.rowIdValue = QueueManager.idPool.nextWebMediaId()
                        Log.d("FragmentBrowserTab", file.toString())
                        continuation.resume(file)
                    } else {
                        continuation.resumeWithException(Exception("Fetch is cancelled"))
                    }
                }
            } catch (e: IOException) {
                Log.w("FragmentBrowserTab", url, e)
                continuation.resumeWithException(Exception("Failed to fetch resource info"))
            }
        }
    }

    companion object {

        /**
         * The query is stored as "query_search", which onViewCreated loads on first creation and
         * onSearchQuery replaces.
         */
        fun newInstance(query: String) = BrowserTabFragment().apply {
            arguments = Bundle().apply {
                putString("query_search", query)
            }
        }

        /**
         * A globe drawable tinted with the theme's textColorSecondary, used as the strip icon when
         * a page sent no icon or failed to load.
         */
        @Suppress("deprecation")
        fun createFavicon(context: Context): Drawable = context.resources.getDrawable(R.drawable.baseline_language_24).apply {
            setTint(MDUtil.resolveColor(context, attr = android.R.attr.textColorSecondary))
        }
    }
}

private class SilentAudioFocusListener : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {
    }
}

/**
 * Saves the bitmap through WebHistory.saveIcon and, when that yields a file, copies its path into
 * matching history, bookmark and homepage rows. Rows are matched by the URL on the saved icon, not
 * the url passed in, and a null result from saveIcon changes nothing.
 */
private class HistoryIconUpdater(private val context: Context, private val bitmap: Bitmap?, private val url: String) : Realm.Transaction {
    override fun execute(realm: Realm) {
        val icon = WebHistory.saveIcon(context, bitmap, url)
        if (icon != null) {
            // Only rows without an icon are updated, and of history rows only those with state 0.
            realm.where(WebHistory::class.java).isNull("icon").equalTo("url", icon.url!!).equalTo("state", 0).findAll().forEach {
                it.icon = icon.filePath
            }
            realm.where(WebBookmark::class.java).isNull("icon").equalTo("url", icon.url!!).findAll().forEach {
                it.iconPath = icon.filePath
            }
            realm.where(WebHomepage::class.java).isNull("icon").equalTo("url", icon.url!!).findAll().forEach {
                it.icon = icon.filePath
            }
        }
    }
}

private class HomepageAddedCallback(private val context: Context, private val isFull: Ref.BooleanRef, private val addedCount: Ref.IntRef) : Realm.Transaction.OnSuccess {
    override fun onSuccess() {
        WebHomepage.reorderHomepages()
        val message = if (!isFull.element) {
            val count = addedCount.element
            context.resources.getQuantityString(R.plurals.homepage_added, count, count)
        } else {
            context.getString(R.string.homepage_full)
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}

private class HistoryTitleUpdater(private val url: String?, private val title: String?) : Realm.Transaction {
    override fun execute(realm: Realm) {
        realm.where(WebHistory::class.java).equalTo("url", url).equalTo("state", 0).findAll().forEach {
            it.title = title
        }
    }
}

private class RefreshListener(private val layout: SwipeRefreshLayout, private val fragment: BrowserTabFragment) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        val view = fragment.view?.findViewById<AdvancedWebView>(ViewIds.webView)
        view?.reload()
        // Hide the indicator after a delay if it is still showing
        layout.postDelayed({
            if (fragment.view?.findViewById<SwipeRefreshLayout>(ViewIds.refreshLayout) != null && layout.isRefreshing) {
                layout.isRefreshing = false
            }
        }, 2500L)
    }
}
