/*
 * Decides web permission requests: a page whose origin host equals one fixed host gets every
 * resource it asked for, and any other origin is denied.
 */
package com.zaltatro.app;

import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

class CallChromeClient extends WebChromeClient {
    public CallChromeClient() {}

    // Only the calls host gets camera and microphone access
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        if ("calls.example".equals(request.getOrigin().getHost())) {
            request.grant(request.getResources());
        } else {
            request.deny();
        }
    }
}
