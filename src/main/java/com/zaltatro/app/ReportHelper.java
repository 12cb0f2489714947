/*
 * Lets the user file complaints about users, posts, comments, photos, videos, market comments and
 * ads. Each dialog lists reasons, and the chosen item becomes either a numeric reason or a reason
 * keyword passed to report. report calls the matching session method on a new thread with a shared
 * callback. When that callback receives 1 it shows a toast on the UI thread. Post complaints from
 * news may also send the post texts as spam statistics.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.SpamHelper;
import com.zaltatro.utils.StatsException;

public class ReportHelper {
  public Activity activity;
  
  /**
   * Field initializers run before the constructor body, so this.activity is still null here; both
   * constructors then call setActivity to bind the real activity.
   */
  public final Callback report_callback = new Callback(this.activity) {
      public void ready(Object object) {
        Integer result = (Integer)object;
        // Only a result of 1 leads to the toast; null or any other value is ignored silently.
        if (result != null && result.intValue() == 1)
          ReportHelper.this.showToastInUIThread(); 
      }
    };
  
  /**
   * copy_text and news_text feed reportSpamStats and are set only by the three-argument
   * constructor; with the one-argument constructor both stay null.
   */
  public String copy_text;
  
  public String news_text;
  
  public ReportHelper(Activity activity) {
    this.activity = activity;
    this.report_callback.setActivity(activity);
  }
  
  public ReportHelper(Activity activity, String newsText, String copyText) {
    this.activity = activity;
    this.news_text = newsText;
    this.copy_text = copyText;
    this.report_callback.setActivity(activity);
  }
  
  /**
   * report_type selects the complaint: 0 user, 1 post, 2 post comment, 3 video, 4 video comment, 5
   * photo, 6 photo comment, 7 market comment, 8 ad; any other value does nothing. The work runs on
   * a fresh thread, not the caller's.
   */
  public final void report(final int report_type, final long id, final long owner_id, final int reason, final String user_reason, final String ad_data, final boolean from_news) {
    (new Thread() {
        public void run() {
          switch (report_type) {
            default:
              return;
            case 8:
              KApplication.session.reportAd(ad_data, user_reason, ReportHelper.this.report_callback, ReportHelper.this.activity);
              return;
            case 7:
              KApplication.session.reportMarketComment(id, owner_id, reason, ReportHelper.this.report_callback, ReportHelper.this.activity);
              return;
            case 6:
              KApplication.session.reportPhotoComment(id, owner_id, reason, ReportHelper.this.report_callback, ReportHelper.this.activity);
              return;
            case 5:
              KApplication.session.reportPhoto(id, owner_id, reason, ReportHelper.this.report_callback, ReportHelper.this.activity);
              return;
            case 4:
              KApplication.session.reportVideoComment(id, owner_id, reason, ReportHelper.this.report_callback, ReportHelper.this.activity);
              return;
            case 3:
              KApplication.session.reportVideo(id, owner_id, reason, null, null, ReportHelper.this.report_callback, ReportHelper.this.activity);
              return;
            case 2:
              KApplication.session.reportPostComment(id, owner_id, reason, ReportHelper.this.report_callback, ReportHelper.this.activity);
              return;
            case 1:
              KApplication.session.reportPost(id, owner_id, reason, ReportHelper.this.report_callback, ReportHelper.this.activity);
              ReportHelper.this.reportSpamStats(reason, owner_id, id, from_news);
              return;
            // Type 0 breaks out of the switch and reaches the user complaint below, which uses
            // user_reason instead of the numeric reason.
            case 0:
              break;
          } 
          KApplication.session.reportUser(id, user_reason, null, ReportHelper.this.report_callback, ReportHelper.this.activity);
        }
      }).start();
  }
  
  /**
   * Skips everything when SpamHelper already flags either text; otherwise both texts are sent only
   * for reason 0 from news. Errors are reported with the key ownerId_id, so owner 5 and post 42
   * give 5_42.
   */
  public final void reportSpamStats(int reason, long ownerId, long id, boolean fromNews) {
    try {
      if (SpamHelper.isSpam(this.news_text) || SpamHelper.isSpam(this.copy_text))
        return; 
      if (reason == 0 && fromNews) {
        reportSpamText(this.news_text, fromNews);
        reportSpamText(this.copy_text, fromNews);
      } 
      return;
    } catch (Throwable throwable) {
      throwable.printStackTrace();
      Helper.reportError(throwable, ownerId + "_" + id);
      return;
    } 
  }
  
  public final void reportSpamText(String text, boolean fromNews) {
    if (TextUtils.isEmpty(text))
      return; 
    // Truncates to 125 characters and turns newlines into spaces, so a 200-character two-line text
    // is sent as its first 125 characters on one line.
    String str = text;
    if (text.length() > 125)
      str = text.substring(0, 125); 
    text = str.replace('\n', ' ');
    StatsException statsException = new StatsException(fromNews ? "spam text news" : "spam text wall");
    // A fixed one-frame stack trace replaces the real one, so every spam report carries the same
    // trace whichever path reached it.
    statsException.setStackTrace(new StackTraceElement[] { new StackTraceElement("FakeClass", "spamReport", "FakeClass.java", 1) });
    Helper.reportError(statsException, text, true);
  }
  
  public final void showReportDialog(final int report_type, final long post_id, final long owner_id, final boolean from_news) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
    builder.setTitle(R.string.label_complain_report);
    builder.setItems(R.array.complain_report_values, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // The list index which is passed on as the numeric reason, with no keyword and no ad
            // data.
            ReportHelper.this.report(report_type, post_id, owner_id, which, null, null, from_news);
          }
        });
    builder.create().show();
  }
  
  public final void showToastInUIThread() {
    // runOnUiThread keeps the toast on the main thread whichever thread calls this method.
    this.activity.runOnUiThread(new Runnable() {
          public void run() {
            Toast.makeText(ReportHelper.this.activity.getApplicationContext(), ReportHelper.this.activity.getString(R.string.toast_complain_report), Toast.LENGTH_LONG).show();
          }
        });
  }
  
  public void showReportAdDialog(final String ad_data) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
    builder.setTitle(R.string.label_complain_report);
    builder.setItems(R.array.ad_complain_report_values, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            String str;
            // Maps the ad list index to a reason keyword, from 0 spam to 4 other; any other index
            // sends null.
            switch (which) {
              default:
                str = null;
                break;
              case 4:
                str = "other";
                break;
              case 3:
                str = "fraud";
                break;
              case 2:
                str = "porn";
                break;
              case 1:
                str = "insult";
                break;
              case 0:
                str = "spam";
                break;
            } 
            // Ads have no id or owner here; ad_data identifies the ad, and the numeric reason is
            // always 0.
            ReportHelper.this.report(8, 0L, 0L, 0, str, ad_data, false);
          }
        });
    builder.create().show();
  }
  
  public void showReportMarketCommentDialog(long id, long ownerId) {
    showReportDialog(7, id, ownerId, false);
  }
  
  public void showReportPhotoCommentDialog(long id, long ownerId) {
    showReportDialog(6, id, ownerId, false);
  }
  
  public void showReportPhotoDialog(long id, long ownerId) {
    showReportDialog(5, id, ownerId, false);
  }
  
  public void showReportPostCommentDialog(long id, long ownerId) {
    showReportDialog(2, id, ownerId, false);
  }
  
  public void showReportPostDialog(long id, long ownerId, boolean fromNews) {
    // The only wrapper that forwards fromNews; every other dialog passes false.
    showReportDialog(1, id, ownerId, fromNews);
  }
  
  public void showReportUserDialog(final long user_id) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
    builder.setTitle(R.string.label_complain_report);
    builder.setItems(R.array.user_complain_report_values, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            String str;
            // The user list uses a different order from the ad list: 0 porn, 1 spam, 2 insult, 3
            // fraud, and anything else null.
            switch (which) {
              default:
                str = null;
                break;
              case 3:
                str = "fraud";
                break;
              case 2:
                str = "insult";
                break;
              case 1:
                str = "spam";
                break;
              case 0:
                str = "porn";
                break;
            } 
            // The user id goes in the id slot with owner 0, matching what report passes to
            // reportUser.
            ReportHelper.this.report(0, user_id, 0L, 0, str, null, false);
          }
        });
    builder.create().show();
  }
  
  public void showReportVideoCommentDialog(long id, long ownerId) {
    showReportDialog(4, id, ownerId, false);
  }
  
  public void showReportVideoDialog(long id, long ownerId) {
    showReportDialog(3, id, ownerId, false);
  }
}
