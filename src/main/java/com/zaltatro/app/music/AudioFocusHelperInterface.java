/*
 * Requesting and releasing audio focus, each call reporting whether it succeeded.
 */
package com.zaltatro.app.music;

public interface AudioFocusHelperInterface {
    boolean requestFocus();
    boolean abandonFocus();
}
