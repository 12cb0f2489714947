/*
 * Keeps a most-recent-first list of up to 30 sticker ids per account. The list is cached in a
 * static field and stored as raw big-endian ints in a file named from the session's mid. add or
 * get loads it lazily on first use. add moves an id to the front, trims the list and rewrites the
 * file, while reset drops the cache so the next access reloads it.
 */
package com.zaltatro.app;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public abstract class RecentStickers {
  public static ArrayList<Integer> sticker_ids;
  
  public static void add(int stickerId) {
    try {
      if (sticker_ids == null)
        sticker_ids = readFromDisk(); 
      // Removes by value, because Integer.valueOf selects remove(Object); re-adding 9 to [5, 7, 9]
      // gives [5, 7] and then [9, 5, 7], with no duplicate.
      sticker_ids.remove(Integer.valueOf(stickerId));
      sticker_ids.add(0, Integer.valueOf(stickerId));
      // Keeps only the 30 newest ids: a 31-item list has the tail sublist from index 30 cleared.
      if (sticker_ids.size() > 30) {
        ArrayList<Integer> list = sticker_ids;
        list.subList(30, list.size()).clear();
      } 
      saveToDisk();
    } catch (Throwable throwable) {
      throwable.printStackTrace();
      Helper.reportError(throwable);
    } 
  }
  
  public static int[] get() {
    if (sticker_ids == null)
      sticker_ids = readFromDisk(); 
    int[] ids = new int[sticker_ids.size()];
    for (int i = 0; i < sticker_ids.size(); i++)
      ids[i] = sticker_ids.get(i).intValue(); 
    return ids;
  }
  
  public static String getFilename() {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("recent_stickers_");
    stringBuilder.append(KApplication.session.getMid());
    stringBuilder.append(".bin");
    return stringBuilder.toString();
  }
  
  public static ArrayList<Integer> readFromDisk() {
    ArrayList<Integer> list = new ArrayList<Integer>();
    try {
      File file = new File(KApplication.current.getFilesDir(), getFilename());
      // Falls back to the shared unsuffixed file when no per-account file exists; the next save
      // writes under the per-account name.
      if (!file.exists())
        file = new File(KApplication.current.getFilesDir(), "recent_stickers.bin"); 
      if (file.exists()) {
        FileInputStream fileInputStream = new FileInputStream(file);
        DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(fileInputStream));
        try {
          // Reads four-byte ints until the buffered stream reports nothing left.
          while (dataInputStream.available() > 0)
            list.add(Integer.valueOf(dataInputStream.readInt())); 
        } finally {
          dataInputStream.close();
        }
        return list;
      } 
      // No saved file yet: start with the default stickers
      list.addAll(Arrays.asList(new Integer[] { 
              Integer.valueOf(102), Integer.valueOf(103), Integer.valueOf(101), Integer.valueOf(105), Integer.valueOf(126), Integer.valueOf(107), Integer.valueOf(112), Integer.valueOf(113), Integer.valueOf(110), 
              Integer.valueOf(108) }));
    } catch (Throwable throwable) {
      // On a read error, the ints read so far are returned, not the defaults.
      throwable.printStackTrace();
      Helper.reportError(throwable);
    } 
    return list;
  }
  
  public static void reset() {
    sticker_ids = null;
  }
  
  public static void saveToDisk() throws IOException {
    DataOutputStream dataOutputStream = new DataOutputStream(new BufferedOutputStream(KApplication.current.openFileOutput(getFilename(), 0), 200));
    Iterator<Integer> iterator = sticker_ids.iterator();
    while (iterator.hasNext())
      dataOutputStream.writeInt(iterator.next().intValue()); 
    dataOutputStream.close();
  }
}
