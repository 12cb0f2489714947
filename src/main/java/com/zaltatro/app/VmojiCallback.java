/*
 * Replaces Vmoji.images with a new map merging every returned product's images, where later
 * products overwrite duplicate keys, then saves it to disk.
 */
package com.zaltatro.app;

import android.app.Activity;

import com.zaltatro.app.api.Product;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;
import java.util.HashMap;

public class VmojiCallback extends Callback {

    public VmojiCallback(Activity activity) {
        super(activity);
    }

    @Override
    public void ready(Object value) {
        Vmoji.images = new HashMap<Integer, String>();
        for (Product product : (ArrayList<Product>) value) {
            Vmoji.images.putAll(product.images);
        }
        Vmoji.saveToDisk();
    }
}
