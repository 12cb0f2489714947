package com.zaltatro.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zaltatro.app.smile.SmilePagerAdapter;
import com.zaltatro.utils.LeakDetector;
import com.zaltatro.utils.SmileHelper;
import com.zaltatro.utils.StatsException;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Holds the grid adapter of the smile pages, which SmilePagerAdapter builds for each SMILES and
 * RECENT_SMILES page of the smile keyboard.
 */
public abstract class SmilesActivity {
    /**
     * Two modes: with items null it reads SmileHelper arrays from offset for count entries; otherwise
     * it shows the given list, whose size is fixed into count at construction.
     */
    public static class SmileAdapter extends BaseAdapter {
        public final View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    String code = (String) v.getTag();
                    SmileHelper.setRecentSmileAndSave(KApplication.current, code);
                    // The listener is weakly held and may already be cleared.
                    if (SmileAdapter.this.listener.get() != null) {
                        ((SmilePagerAdapter.SmileSelectedListener) SmileAdapter.this.listener.get()).selected(code);
                    }
                    SmileAdapter.this.reportStats(code);
                } catch (Throwable t) {
                    t.printStackTrace();
                    Helper.reportError(t);
                }
            }
        };
        public final int count;
        public final WeakReference activity;
        public final WeakReference listener;
        public ArrayList items;
        public final View.OnLongClickListener longClick = (v) -> {
            String code = (String) v.getTag();

            // Assumes SmileHelper.codes and strings hold at least 921 entries; every matching code
            // shows its own toast.
            for (int i = 0; i < 921; i++) {
                if (code.equals(SmileHelper.codes[i])) {
                    if (!TextUtils.isEmpty(SmileHelper.strings[i]))
                        Toast.makeText(KApplication.current, SmileHelper.strings[i], Toast.LENGTH_SHORT).show();
                }
            }

            return true;
        };
        public int offset;

        public SmileAdapter(int offset, int count, WeakReference listener, ArrayList items, WeakReference activity) {
            if (items == null) {
                this.offset = offset;
                this.count = count;
            } else {
                this.items = items;
                this.count = this.items.size();
            }
            this.listener = listener;
            this.activity = activity;

            LeakDetector.getInstance().monitorObject(this);
        }

        public static String escapeUnicode(String input) {
            StringBuilder b = new StringBuilder(input.length() * 6);
            for (char c : input.toCharArray())
                b.append(String.format("\\u%04x", (int) c));
            return b.toString();
        }

        /**
         * Reports only when the millisecond clock ends in 0000, roughly one selection in 10,000.
         */
        public final void reportStats(String code) {
            try {
                // Only a small sample of smile selections is reported
                if (System.currentTimeMillis() % 10000L >= 1L)
                    return;
                StatsException e = new StatsException();
                e.setStackTrace(new StackTraceElement[]{new StackTraceElement("FakeClass", "smileStats", "FakeClass.java", 1)});
                Helper.reportError(e, escapeUnicode(code), true);
            } catch (Throwable t) {
                t.printStackTrace();
                Helper.reportError(t);
            }
        }

        public int getCount() {
            return this.count;
        }

        public Object getItem(int i) {
            if (this.items != null) {
                return ((SmileHelper.ResCodePair) this.items.get(i)).res;
            }
            return SmileHelper.resources[this.offset + i];
        }

        public long getItemId(int i) {
            return (long) i;
        }

        public View getView(int i, View view, ViewGroup viewGroup) {
            View v;
            if (view == null) {
                // Inflation needs the activity; if the weak reference is cleared this throws.
                v = ((LayoutInflater) ((FragmentActivity) this.activity.get()).getSystemService("layout_inflater")).inflate(R.layout.smile_item, viewGroup, false);
            } else {
                v = view;
            }
            // Listeners and visibility are set on every call because recycled views keep the previous
            // item's state.
            v.setOnClickListener(this.clickListener);
            v.setOnLongClickListener(this.longClick);
            ImageView iv = (ImageView) v.findViewById(R.id.img_photo_photo);
            TextView tv = (TextView) v.findViewById(R.id.textView);
            try {
                String res2;
                String code;
                String desc;
                if (this.items == null) {
                    code = SmileHelper.codes[this.offset + i];
                    res2 = SmileHelper.resources[this.offset + i];
                    desc = SmileHelper.strings[this.offset + i];
                } else {
                    code = ((SmileHelper.ResCodePair) this.items.get(i)).code;
                    res2 = ((SmileHelper.ResCodePair) this.items.get(i)).res;
                    desc = "";
                }
                if (res2 != null) {
                    try {
                        iv.setVisibility(View.VISIBLE);
                        tv.setVisibility(View.GONE);
                        // Asset name is the resource string plus ".png".
                        InputStream ims = KApplication.current.getAssets().open(res2 + ".png");
                        Bitmap bitmap;
                        try {
                            bitmap = BitmapFactory.decodeStream(ims);
                        } finally {
                            ims.close();
                        }
                        iv.setImageBitmap(bitmap);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        Helper.reportError(t);
                    }
                } else {
                    tv.setVisibility(View.VISIBLE);
                    iv.setVisibility(View.GONE);
                    tv.setText(code);
                }
                v.setTag(code);

                // In list mode desc is empty, giving "смайл " with a trailing space; a null desc gives
                // plain "смайл".
                if (desc != null)
                    desc = "смайл " + desc;
                else
                    desc = "смайл";

                iv.setContentDescription(SmileHelper.addSmileDescriptions() ? desc : code);
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
                Helper.reportError(ex);
                // Frees cached images; the returned view may lack its image and tag.
                KApplication.getImageLoader().memoryCache.clear();
            }
            return v;
        }
    }
}
