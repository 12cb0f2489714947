/*
 * Replaces credential values in URL and JSON text with three dots; when Api.is_dev is set, both
 * methods return the input unchanged.
 */
package com.zaltatro.utils;

import com.zaltatro.app.api.Api;

public abstract class TokenHider {
	public static String hideAccessToken(String url)
	{
		if(url==null) return url;

		if (Api.is_dev)
			return url;

		// Matches access_token=, token_5= and receipt= values alike.
		String new_url = url.replaceAll("(token_?\\d*|receipt)=[\\w%\\-\\.]+", "$1=...");
		return new_url;
	}

	public static String hideAccessTokenInJson(String url)
	{
		if(url==null) return url;

		if (Api.is_dev)
			return url;

		String new_url = url.replaceAll("\"access_token\":\"\\w*\"", "\"access_token\":\"...\"");
		return new_url;
	}
}
