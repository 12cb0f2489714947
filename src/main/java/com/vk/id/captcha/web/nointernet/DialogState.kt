package com.vk.id.captcha.web.nointernet

// A service object to keep track of the dialog, its state if opened and whether the user retries
internal sealed interface DialogState {
    data object Idle : DialogState
    /**
     * Retry was pressed; closing then reports Loading rather than Idle.
     */
    data object Retrying : DialogState
    data object Closed : DialogState
}
