package com.zaltatro.app.api;

/**
 * An {"error":{...}} answer of the method API. It is unchecked because the API calls run inside
 * Command.run bodies that declare no exceptions; Session.execute catches it and acts on
 * error_code (5 token, 6 rate limit, 14 captcha, 17 validation).
 */
public class KException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public final int error_code;
    /**
     * The request as it was sent, token included. Reports pass it through TokenHider first.
     */
    public final String url;
    // Set for code 14: the image and the sid the answer must be sent with.
    public String captcha_img;
    public String captcha_sid;
    // Set for code 17, and for a code 14 that must be solved on a web page instead of an image.
    public String redirect_uri;

    public KException(int error_code, String message, String url) {
        super(message);
        this.error_code = error_code;
        this.url = url;
    }
}
