/*
 * Wraps Settings.recreate() in a Runnable so the activity can be rebuilt from a queued call.
 */
package com.zaltatro.app;

class Settings$Recreate implements Runnable {
    final Settings settings;

    public Settings$Recreate(Settings settings) {
        this.settings = settings;
    }

    public void run() {
        this.settings.recreate();
    }
}
