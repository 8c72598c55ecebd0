package com.tormerio.affiliateads.image;

import android.graphics.Bitmap;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Process-wide reference count per bitmap, the sum of every BitmapRefCounter's references. A bitmap
 * whose count drops to zero is forgotten; it is not recycled, since views may still draw it.
 */
public class GlobalBitmapCounter {

    private static final Map<Bitmap, Integer> references = new IdentityHashMap<>();

    public static void addReference(Bitmap bitmap) {
        synchronized (references) {
            Integer count = references.get(bitmap);
            references.put(bitmap, count == null ? 1 : count + 1);
        }
    }

    public static void removeReference(Bitmap bitmap) {
        removeReferences(bitmap, 1);
    }

    public static void removeReferences(Bitmap bitmap, int count) {
        synchronized (references) {
            Integer current = references.get(bitmap);
            if (current == null) {
                return;
            }
            if (current <= count) {
                references.remove(bitmap);
            } else {
                references.put(bitmap, current - count);
            }
        }
    }
}
