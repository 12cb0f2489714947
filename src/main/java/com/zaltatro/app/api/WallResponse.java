/*
 * Carries a total count together with an untyped list of returned items.
 */
package com.zaltatro.app.api;

import java.util.ArrayList;

public class WallResponse {
	public Integer total_count;
	public ArrayList items;
}
