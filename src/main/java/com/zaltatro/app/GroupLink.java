/*
 * Plain data holder with a domain and a link string plus two int fields, index and len.
 */
package com.zaltatro.app;

public class GroupLink {
	public String domain;
	public String link;
	public int index, len;
}
