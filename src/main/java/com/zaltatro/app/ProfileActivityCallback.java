/*
 * Callbacks for a profile screen: user refreshed, tab selected, avatar changed.
 */
package com.zaltatro.app;

import com.zaltatro.app.api.User;

public interface ProfileActivityCallback
{
	void onUserRefreshed(User user);

	void onTabSelected(String tag);

	void onAvatarChanged();
}
