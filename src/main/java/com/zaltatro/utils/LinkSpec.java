/*
 * The matched URL text with its start offset and exclusive end offset in the Spannable.
 */
package com.zaltatro.utils;

public class LinkSpec
{
  public String url;
  public int start;
  public int end;
}
