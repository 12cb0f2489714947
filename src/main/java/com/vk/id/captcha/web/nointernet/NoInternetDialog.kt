/*
 * Shows a no-connection dialog with a retry button, anchored full-width to the bottom of the
 * screen. Every exit (retry click, dismiss or cancel) runs through closeDialog, which finishes the
 * host activity with a fade and reports to VKCaptcha.closeCaptcha. The state field picks the
 * report: Retrying sends CaptchaState.Loading, Idle sends CaptchaState.Idle, and Closed makes
 * later calls do nothing.
 */
package com.vk.id.captcha.web.nointernet

import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.app.FragmentManager
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import com.vk.id.captcha.CaptchaState
import com.vk.id.captcha.R
import com.vk.id.captcha.api.VKCaptcha

internal class NoInternetDialog : DialogFragment() {
    /**
     * Only the retry button sets this to Retrying. It becomes Closed once closeDialog has run, so
     * the captcha is reported closed just once.
     */
    private var state: DialogState = DialogState.Idle

    private var logoView: ImageView? = null
    private var antennaView: ImageView? = null
    private var retryButton: Button? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the fragment is not attached to an activity.
        return NoInternetBaseDialog(activity!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater?.inflate(R.layout.vk_captcha_no_internet_fragment, null)

        logoView = view?.findViewById(R.id.vkid_logo)
        antennaView = view?.findViewById(R.id.antenna)
        retryButton = view?.findViewById(R.id.retry_btn)

        logoView?.setImageResource(R.drawable.logo_vkid)
        antennaView?.setImageResource(R.drawable.antenna)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        retryButton?.setOnClickListener { onRetryClick(it) }

        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        closeDialog()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        closeDialog()
    }

    private fun closeDialog() {
        when (state) {
            // Cancelling also dismisses, so onCancel and onDismiss can both arrive for one
            // closing. This return stops a second finish and report.
            DialogState.Closed -> return

            DialogState.Retrying -> {
                finishWithTransition()
                state = DialogState.Closed
                // Loading tells the captcha that a retry is under way, unlike the Idle report for
                // a plain close.
                VKCaptcha.closeCaptcha(CaptchaState.Loading)
            }

            DialogState.Idle -> {
                finishWithTransition()
                state = DialogState.Closed
                VKCaptcha.closeCaptcha(CaptchaState.Idle)
            }
        }
    }

    private fun finishWithTransition() {
        activity.finish()
        // API 34 and up use overrideActivityTransition. Older versions fall back to the deprecated
        // overridePendingTransition with the same fades.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            activity.overrideActivityTransition(
                Activity.OVERRIDE_TRANSITION_CLOSE,
                R.anim.fade_in,
                R.anim.fade_out
            )
        } else {
            @Suppress("Deprecation")
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    override fun show(manager: FragmentManager?, tag: String?) {
        // Runs queued transactions first, so a show that was committed but not yet executed is
        // found by the tag lookup and no second copy is added.
        manager?.executePendingTransactions()
        if (manager?.findFragmentByTag(tag) != null) {
            return
        }
        super.show(manager, tag)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog?.window?.setGravity(Gravity.BOTTOM)
    }

    /**
     * Marks the retry before closing, so closeDialog reports Loading.
     */
    private fun onRetryClick(view: View) {
        state = DialogState.Retrying
        closeDialog()
    }
}
