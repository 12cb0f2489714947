/*
 * Opens AdminActivity when its preference is clicked and passes a "mode" extra. The extra is the
 * mode given at construction, or "panel" when the one-argument constructor left it null. Returning
 * true reports the click as handled.
 */
package com.zaltatro.app;

import android.content.Intent;
import android.preference.Preference;

class Settings$AdminPanel implements Preference.OnPreferenceClickListener {
    public String mode;
    public final Settings settings;

    public Settings$AdminPanel(Settings settings) {
        this.settings = settings;
    }

    public Settings$AdminPanel(Settings settings, String mode) {
        this.settings = settings;
        this.mode = mode;
    }

    public boolean onPreferenceClick(Preference preference) {
        String mode = this.mode == null ? "panel" : this.mode;
        Intent intent = new Intent(this.settings, AdminActivity.class);
        intent.putExtra("mode", mode);
        this.settings.startActivity(intent);
        return true;
    }
}
