/*
 * Counts how many times each bitmap is held, separately for each owner key, and mirrors every
 * change into GlobalBitmapCounter. A holder calls retain and later release with the same key, and
 * when a count falls back to zero its entry is dropped. releaseAll, which finalize also runs,
 * hands every count still outstanding to GlobalBitmapCounter in one removeReferences call per
 * bitmap, so an owner that never released does not leave its references behind.
 */
package com.tormerio.affiliateads.image;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BitmapRefCounter {

    /**
     * Maps each owner key to a table of bitmap hold counts; a key is present only while it holds
     * at least one bitmap, and every stored count is at least 1.
     */
    private HashMap<Object, HashMap<Bitmap, Integer>> refs = new HashMap<>();

    /**
     * Uses the counter itself as the owner key.
     */
    public void retain(Bitmap bitmap) {
        retain(this, bitmap);
    }

    public void release(Bitmap bitmap) {
        release(this, bitmap);
    }

    public void retain(Object key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            synchronized (this.refs) {
                HashMap map = (HashMap) this.refs.get(key);
                if (map == null) {
                    map = new HashMap();
                    this.refs.put(key, map);
                }

                Integer ref = (Integer) map.get(bitmap);
                if (ref == null) {
                    map.put(bitmap, Integer.valueOf(1));
                } else {
                    // Example: two retains of the same bitmap under one key leave a count of 2,
                    // and GlobalBitmapCounter has been told twice.
                    map.put(bitmap, ref.intValue() + 1);
                }

                GlobalBitmapCounter.addReference(bitmap);
            }
        }

    }

    public void release(Object key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            synchronized (this.refs) {
                HashMap map = (HashMap) this.refs.get(key);
                if (map != null) {
                    Integer ref = (Integer) map.get(bitmap);
                    // Releasing a bitmap this key never retained changes nothing and sends nothing
                    // to GlobalBitmapCounter.
                    if (ref != null) {
                        if (ref.intValue() == 1) {
                            map.remove(bitmap);
                        } else {
                            map.put(bitmap, ref.intValue() - 1);
                        }

                        GlobalBitmapCounter.removeReference(bitmap);
                    }

                    // Drops the key once its last bitmap is gone, which keeps the rule that only
                    // non-empty maps are stored.
                    if (map.isEmpty()) {
                        this.refs.remove(key);
                    }
                }
            }
        }

    }

    public void releaseAll() {
        synchronized (this.refs) {
            Iterator iterator = this.refs.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                this.releaseMap((HashMap) entry.getValue());
            }

            this.refs.clear();
        }
    }

    private void releaseMap(HashMap<Bitmap, Integer> map) {
        if (map != null) {
            Iterator iterator = map.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                Integer ref = (Integer) entry.getValue();
                if (ref != null) {
                    // Passes the whole remaining count at once, so a count of 3 becomes one
                    // removeReferences(bitmap, 3) call.
                    GlobalBitmapCounter.removeReferences((Bitmap) entry.getKey(), ref.intValue());
                }
            }

            map.clear();
        }

    }

    @Override
    protected void finalize() throws Throwable {
        this.releaseAll();
        super.finalize();
    }
}
