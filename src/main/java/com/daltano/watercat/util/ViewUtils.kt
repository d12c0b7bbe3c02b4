/*
 * Shared UI helpers for animations, dialogs, keyboard, clipboard, sharing and density conversion.
 * Animations that depend on size go through runWhenLaidOut, so they read a real height before
 * computing their offsets. fadeOut and fadeIn move a frame by 30% of its height and switch its
 * visibility in opposite directions. Dialog layouts come from createDialogLayout, which nests a
 * content layout inside a toolbar wrapper; the two public layout builders then configure that
 * toolbar. Apart from the one-shot layout listener, no helper keeps state between calls.
 */
package com.daltano.watercat.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.LayoutRes
import androidx.annotation.MenuRes
import androidx.annotation.StringRes
import androidx.annotation.UiThread
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daltano.watercat.R
import com.daltano.watercat.activity.LoginActivity
import com.daltano.watercat.settings.SettingsActivity
import androidx.interpolator.view.animation.FastOutLinearInInterpolator
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator

object ViewUtils {

    /**
     * Runs the runnable at once when the view has been laid out, otherwise after the next global
     * layout pass; the listener removes itself first, so it fires only once.
     */
    private fun runWhenLaidOut(view: View, runnable: Runnable) {
        if (view.isLaidOut)
            runnable.run()
        else {
            val viewTreeObserver = view.viewTreeObserver
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    viewTreeObserver.run {
                        // The captured observer may no longer be alive when the listener fires, so
                        // removal then goes through the view's current observer.
                        if (isAlive) this else view.viewTreeObserver
                    }.removeOnGlobalLayoutListener(this)
                    runnable.run()
                }
            })
        }
    }

    /**
     * @param layoutId content layout that is put into the [R.id.scrollView]
     * of a wrapper that also contains [R.id.toolbar]
     */
    private fun createDialogLayout(context: Context, @LayoutRes layoutId: Int): LinearLayout {
        val inflater = LayoutInflater.from(context)
        val baseLayout = inflater.inflate(R.layout.dialog_wrapper_toolbar, null) as LinearLayout
        val contentLayout = inflater.inflate(layoutId, null)
        // RecyclerView content keeps its own padding; any other content gets the frame margin on
        // both sides, a separate top margin and no bottom padding.
        if (contentLayout !is RecyclerView) {
            val margin = context.resources.getDimensionPixelOffset(R.dimen.dialog_frame_margin)
            contentLayout.setPadding(
                margin,
                context.resources.getDimensionPixelOffset(R.dimen.dialog_frame_margin_top),
                margin,
                0
            )
        }
        baseLayout.findViewById<ScrollView>(R.id.scrollView).addView(contentLayout)
        return baseLayout
    }

    fun fadeOut(frame: ViewGroup) {
        runWhenLaidOut(frame, Runnable {
            // If the frame is not showing, no animation runs and its visibility is left untouched.
            if (!frame.isShown) return@Runnable
            val alpha = ObjectAnimator.ofFloat(frame, View.ALPHA, 1f, 0f)
            // Slides down by 30% of the laid-out height while fading: a 400 px frame ends 120 px
            // lower.
            val translationY = ObjectAnimator.ofFloat(frame, View.TRANSLATION_Y, 0f, frame.height * 0.3f)
            val animatorSet = AnimatorSet()
            animatorSet.playTogether(alpha, translationY)
            animatorSet.duration = 250
            animatorSet.interpolator = FastOutLinearInInterpolator()
            animatorSet.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animator: Animator) {
                    // Alpha and translation are reset before hiding, so a later plain switch to
                    // VISIBLE shows the frame fully opaque and in place.
                    frame.alpha = 1f
                    frame.translationY = 0f
                    frame.visibility = View.GONE
                }
            })
            animatorSet.start()
        })
    }

    fun getAttrDimensionPixelOffset(context: Context, attr: Int): Int {
        // Returns 0 when the theme does not define the attribute; the typed array is recycled even
        // if reading throws.
        val attrs = context.theme.obtainStyledAttributes(intArrayOf(attr))
        try {
            return attrs.getDimensionPixelOffset(0, 0)
        } finally {
            attrs.recycle()
        }
    }

    fun fadeIn(frame: ViewGroup) {
        // The frame is made visible before waiting for layout, because a GONE view gets no layout
        // pass and would report no usable height.
        frame.visibility = View.VISIBLE
        runWhenLaidOut(frame, Runnable {
            // Starts at 40% opacity and 30% of the height below its place, then eases to rest over
            // 250 ms.
            val alpha = ObjectAnimator.ofFloat(frame, View.ALPHA, 0.4f, 1f)
            val translationY = ObjectAnimator.ofFloat(frame, View.TRANSLATION_Y, frame.height * 0.3f, 0f)
            val animatorSet = AnimatorSet()
            animatorSet.playTogether(alpha, translationY)
            animatorSet.duration = 250
            animatorSet.interpolator = LinearOutSlowInInterpolator()
            animatorSet.start()
        })
    }

    fun toggleKeyboard(context: Context) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Shows the soft keyboard when it is hidden and hides it when it is shown.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    fun hideKeyboard(context: Context, v: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The view only supplies its window token; the keyboard attached to that window is hidden.
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

    fun distanceToNearestEdge(height: Int, width: Int, x: Float, y: Float): Float {
        // Each axis takes the distance to the farther side, with the midpoint found by integer
        // division. For width 100, height 200, x 30 and y 150, hypX is 70, hypY is 150 and the
        // result is about 165.5, the distance to the farthest corner.
        val hypX = if (x > (width / 2)) x.toDouble() else (width - x).toDouble()
        val hypY = if (y > (height / 2)) y.toDouble() else (height - y).toDouble()
        return Math.hypot(hypX, hypY).toFloat()
    }

    fun dpToPx(dp: Float, context: Context): Int {
        val resources = context.resources
        val metrics = resources.displayMetrics
        // Scales by densityDpi over 160 and truncates: 8 dp at 480 dpi gives 24 px, and 1.5 dp at
        // 240 dpi gives 2 px.
        return (dp * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)).toInt()
    }

    fun createHighlightDrawable(context: Context, @ColorInt backgroundColor: Int = 0): StateListDrawable? {
        val typedValue = TypedValue().apply {
            // Returns null when the theme cannot resolve colorControlHighlight.
            if (!context.theme.resolveAttribute(R.attr.colorControlHighlight, this, true))
                return null
        }
        return StateListDrawable().apply {
            // The checked state is added before the empty wildcard state because the first
            // matching state wins; the default backgroundColor of 0 is transparent.
            addState(intArrayOf(android.R.attr.state_checked), ColorDrawable(typedValue.data))
            addState(intArrayOf(), ColorDrawable(backgroundColor))
        }
    }

    fun copyToClipboard(context: Context, label: CharSequence?, text: CharSequence?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The plain-text clip replaces whatever primary clip was there before.
        val clip = ClipData.newPlainText(label, text)
        clipboard.setPrimaryClip(clip)
    }

    fun showLoadingDialog(context: Context, @StringRes messageId: Int? = null,
                          message: CharSequence? = null, canCancel: Boolean = false, onCancel: ((MaterialDialog) -> Unit)? = null): MaterialDialog {
        return MaterialDialog(context).apply {
            cancelable(canCancel)
            customView(R.layout.dialog_loading)
            if (onCancel != null) {
                // With a cancel callback, button clicks no longer dismiss the dialog, so onCancel
                // receives the dialog and has to dismiss it itself.
                noAutoDismiss()
                positiveButton(android.R.string.cancel) { onCancel(it) }
            }
            getCustomView().findViewById<TextView>(android.R.id.message).text =
                when {
                    messageId != null -> context.getText(messageId)
                    message != null -> message
                    else -> context.getText(R.string.loading)
                }
        }.also {
            // The dialog is already showing when it is returned; callers keep the instance to
            // dismiss it later.
            it.show()
        }
    }

    fun showSdcardPicker(fragment: Fragment, requestCode: Int) {
        // The fragment must be attached, because the non-null assertion on its context throws
        // otherwise.
        MaterialDialog(fragment.context!!).apply {
            cancelable(false)
            message(R.string.please_select_sdcard_root)
            positiveButton {
                // The picked tree arrives in the fragment's onActivityResult under requestCode;
                // because the dialog is not cancelable, the button is the way to close it.
                fragment.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), requestCode)
            }
        }.show()
    }

    fun setupRecyclerView(recyclerView: RecyclerView, onTouchListener: RecyclerView.OnItemTouchListener?) {
        // The touch listener is optional. A layout manager and the divider decoration are always
        // installed, and addItemDecoration appends, so a second call adds a second divider.
        onTouchListener?.let {
            recyclerView.addOnItemTouchListener(it)
        }
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.addItemDecoration(
            SimpleListDividerDecorator(
                ContextCompat.getDrawable(recyclerView.context, R.drawable.list_divider_h),
                true
            )
        )
    }

    @UiThread
    fun shareText(context: Context, subject: CharSequence?, message: CharSequence?) {
        // Wraps an ACTION_SEND plain-text intent in a chooser titled with the share string; a null
        // subject or message is passed through as a null extra.
        context.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, subject)
                    .putExtra(Intent.EXTRA_TEXT, message),
                context.getString(R.string.share)
            )
        )
    }

    fun showPasswordRequiredDialog(context: Context) =
        MaterialDialog(context).apply {
            message(R.string.feature_needs_login_password)
            negativeButton(android.R.string.cancel)
            positiveButton {
                // From SettingsActivity it opens LoginActivity with the set-password flag; from
                // any other context it opens SettingsActivity on the screen keyed screenAccount.
                with (context) {
                    startActivity(
                        if (this is SettingsActivity)
                            Intent(this, LoginActivity::class.java)
                                .putExtra("LoginActivity.setPassword", true)
                        else
                            Intent(this, SettingsActivity::class.java)
                                .putExtra("screenKey", "screenAccount")
                    )
                }
            }
        }.show()

    fun createTitledLayout(context: Context, @LayoutRes layoutId: Int, @StringRes title: Int) =
        createDialogLayout(context, layoutId).apply {
            // Returns the wrapper with its toolbar titled; nothing is shown.
            findViewById<Toolbar>(R.id.toolbar).setTitle(title)
        }

    fun createToolbarLayoutWithMenu(context: Context, @LayoutRes layoutId: Int,
                                    @StringRes title: Int, @MenuRes menuRes: Int, menuListener: Toolbar.OnMenuItemClickListener) =
        createDialogLayout(context, layoutId).apply {
            // The title is set, the menu is inflated into the toolbar, and clicks on its items are
            // reported to menuListener.
            findViewById<Toolbar>(R.id.toolbar).apply {
                setTitle(title)
                inflateMenu(menuRes)
                setOnMenuItemClickListener(menuListener)
            }
        }
}
