package com.vk.id.captcha.web.nointernet

import android.app.Activity
import android.app.Dialog
import android.view.Window

/**
 * The bare window of the no-internet sheet: no title bar, closed by a tap outside or back, which
 * NoInternetDialog treats as giving up on the captcha.
 */
internal class NoInternetBaseDialog(activity: Activity) : Dialog(activity) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        setCanceledOnTouchOutside(true)
    }
}
