/*
 * Finds web URLs in a Spannable with Patterns.WEB_URL. It collects every match first, then puts a
 * clickable URLSpan on each range. A click opens the URL and reports an item click, and for ads it
 * also reports a link-click event.
 */
package com.zaltatro.utils;

import android.text.Spannable;
import android.util.Patterns;
import android.text.style.URLSpan;
import android.view.View;

import com.zaltatro.app.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Linkify
{
  public static void addWebLinks(Spannable s)
  {
    addWebLinks(s, false, null, null, null, null);
  }

  public static void addWebLinks(Spannable s, final boolean isAd, final List statistics, final String post_ids, final String ad_data, final String track_code)
  {
    Pattern pattern = Patterns.WEB_URL;
    ArrayList<LinkSpec> links = new ArrayList<LinkSpec>();

    gatherLinks(links, s, pattern);

    int linksCount = links.size();

    for (int i = 0; i < linksCount; i++)
    {
      LinkSpec linkSpec = links.get(i);
      applyLink(linkSpec.url, linkSpec.start, linkSpec.end, s, isAd, statistics, post_ids, ad_data, track_code);
    }
  }

  /**
   * The matched text is the URL as-is, so a match without a scheme reaches Helper.openUrl
   * unchanged. SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the link.
   */
  public static void applyLink(String url, int start, int end, Spannable text, final boolean isAd, final List statistics, final String post_ids, final String ad_data, final String track_code)
  {
    URLSpan span = new URLSpan(url)
    {
      @Override
      public void onClick(View widget)
      {
        Helper.openUrl(getURL(), widget.getContext());
        // The one-argument overload passes false and nulls, so only ad posts send these
        // statistics.
        if (isAd) AdEvents.reportPostLinkClick(statistics, post_ids, ad_data, track_code, getURL());
        Helper.reportItemClick(widget.getContext().getClass().getSimpleName(), "link_click");
      }
    };
    text.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
  }

  /**
   * Appends to links without clearing it first.
   */
  public static void gatherLinks(ArrayList<LinkSpec> links, Spannable s, Pattern pattern)
  {
    // Matcher matching the pattern against the text
    Matcher m = pattern.matcher(s);
    while (m.find())
    {
      LinkSpec spec = new LinkSpec();
      spec.url = m.group(0);
      spec.start = m.start();
      spec.end = m.end();
      links.add(spec);
    }
  }

}
