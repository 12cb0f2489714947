/*
 * An IOException that carries only a message, for a wrong response code.
 */
package com.zaltatro.utils;

import java.io.IOException;

public class WrongResponseCodeException extends IOException {
    private static final long serialVersionUID = 1L;

    public WrongResponseCodeException(String detailMessage) {
        super(detailMessage);
    }

}
