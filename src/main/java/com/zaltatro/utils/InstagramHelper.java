/*
 * Turns a post link into a direct image URL. It requests the post's media address on a background
 * thread and reads the redirect's Location header. Results go to Callback on that worker thread,
 * never on the caller's thread.
 */
package com.zaltatro.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class InstagramHelper
{
  public final Callback callback;

  public InstagramHelper(Callback callback)
  {
    this.callback = callback;
  }

  /**
   * Case-insensitive substring test on the whole link.
   */
  public static boolean isInstagramLink(String link)
  {
    return link.toLowerCase().contains("instagram.com");
  }

  public void getPhotoUrl(final String link)
  {
    final String url = preparePhotoUrl(link);
    new Thread()
    {
      @Override
      public void run()
      {
        HttpURLConnection con = null;
        try
        {
          con = (HttpURLConnection) new URL(url).openConnection();
          // Redirects are not followed, so the Location header of the redirect reply can be read.
          con.setInstanceFollowRedirects(false);
          String location = con.getHeaderField( "Location" );
          if (location != null)
            callback.completed(location);
          else
            callback.error();
        } catch (MalformedURLException e)
        {
          callback.error();
          e.printStackTrace();
        } catch (IOException e)
        {
          callback.error();
          e.printStackTrace();
        } finally
        {
          if (con != null)
            con.disconnect();
        }
      }
    }.start();
  }

  public final String preparePhotoUrl(String link)
  {
    String url = link;
    if (!url.endsWith("/"))
      url += "/";
    if (!url.contains("instagram.com/p"))
      url = url.replace("instagram.com", "instagram.com/p");
    return url + "media/?size=l";
  }

  public static interface Callback
  {
    public void completed(String url);

    public void error();
  }
}
