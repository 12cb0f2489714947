/*
 * Keeps the sticker set list for each account, keyed by the session mid parsed as a long.
 * getStickers checks an in-memory map first, then a file serialized with ObjectOutputStream in
 * private storage, then two built-in sets, and keeps whatever it finds in the map. setStickers
 * updates the map and rewrites the file for that account.
 */
package com.zaltatro.app.smile;

import android.content.Context;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;
import com.zaltatro.app.api.Product;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class StickerConfig {
    /**
     * Raw lists of Product, keyed by account id.
     */
    public static final HashMap<Long, ArrayList> products1 = new HashMap<>();

    /**
     * Empties only the memory map; the files remain, so the next getStickers reads the cache file
     * again.
     */
    public static void clear(){
        products1.clear();
    }
    public static ArrayList getStickers(){
        // Long.parseLong throws NumberFormatException if the session mid is not numeric.
        long owner_id = Long.parseLong(KApplication.session.getMid());
        ArrayList products;
        if(products1.containsKey(owner_id)){
            products = products1.get(owner_id);
        } else {
            products = readCache(owner_id);
            // Defaults are kept only in memory here and are not written to a file, so
            // stickersDownloaded stays false until setStickers runs.
            if(products == null) {
                products = makeDefaults();
            }
            products1.put(owner_id, products);
        }
        return products;
    }

    public static String getFileName(long owner_id) {
        // For example, owner 42 maps to "stickers-42.bin".
        return "stickers-"+owner_id+".bin";
    }

    /**
     * Order is the smiley set (id 3) followed by the fruit set (id 4).
     */
    public static ArrayList makeDefaults() {
        ArrayList<Product> products = new ArrayList<>();
        products.add(makeSmileStickers());
        products.add(makeFruitStickers());
        return products;
    }

    public static Product makeFruitStickers() {
        Product set = new Product();
        set.id = 4;
        set.title = KApplication.current.getString(R.string.stickers_vegetables);
        set.sticker_ids = SmileKeyboard.STICKERS_FRUITABLES;
        return set;
    }

    public static Product makeSmileStickers() {
        Product set = new Product();
        set.id = 3;
        set.title = KApplication.current.getString(R.string.smiles);
        set.sticker_ids = SmileKeyboard.STICKERS_SMILES;
        return set;
    }

    /**
     * Moves the first set with id 3 to index 0 and leaves the list unchanged if there is none. The
     * break is needed because changing a list during a for-each makes the next iteration throw
     * ConcurrentModificationException.
     */
    public static void moveSmilesToTop(ArrayList products) {
        for(Object obj : products){
            Product set = (Product) obj;
            if(set.id == 3){
                products.remove(set);
                products.add(0, set);
                break;
            }
        }
    }

    /**
     * Returns null on any failure. A missing file is expected and stays silent, while other
     * errors, such as an incompatible serialized object, are reported.
     */
    public static ArrayList readCache(long owner_id) {
        ArrayList products = null;
        ObjectInputStream stream = null;
        FileInputStream input = null;
        try {
            input = KApplication.current.openFileInput(getFileName(owner_id));
            stream = new ObjectInputStream(new BufferedInputStream(input)); // Read objects
            products = (ArrayList) stream.readObject();
        } catch (Throwable ex) {
            if(!(ex instanceof FileNotFoundException)) {
                ex.printStackTrace();
                Helper.reportError(ex);
            }
        } finally{
           Helper.closeStream(stream);
           Helper.closeStream(input);
        }
        return products;
    }

    /**
     * Overwrites the account's file; failures are reported rather than thrown.
     */
    public static void saveCache(ArrayList products, long owner_id) {
        ObjectOutputStream stream = null;
        try {
            stream = new ObjectOutputStream(new BufferedOutputStream(KApplication.current.openFileOutput(getFileName(owner_id), Context.MODE_PRIVATE))); // Save objects
            stream.writeObject(products);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        } finally{
            Helper.closeStream(stream);
        }
    }

    public static void setStickers(ArrayList products1) {
        setStickers(products1, Long.parseLong(KApplication.session.getMid()));
    }

    /**
     * The map is updated before the write, so the new list is served for the rest of the process
     * even if saving fails.
     */
    public static void setStickers(ArrayList products, long owner_id) {
        products1.put(owner_id, products);
        saveCache(products, owner_id);
    }

    /**
     * Checks only that the file exists, not that it can be deserialized.
     */
    public static boolean stickersDownloaded() {
        String filename = getFileName(Long.parseLong(KApplication.session.getMid()));
        File file = new File(KApplication.current.getFilesDir(), filename);
        return file.exists();
    }
}
