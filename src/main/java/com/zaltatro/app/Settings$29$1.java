package com.zaltatro.app;

/**
 * Runnable that destroys and rebuilds the settings activity when run.
 */
class Settings$29$1 implements Runnable {
    final Settings settings;

    public Settings$29$1(Settings settings) {
        this.settings = settings;
    }

    public void run() {
        this.settings.recreate();
    }
}
