package kr.mirino.phoneusage.datastore.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/** Downloads the ad images the lock screen shows. */
public final class ImageManager3 {
    private static ImageManager3 instance;

    /**
     * The context is not used; every caller shares one instance.
     */
    public static synchronized ImageManager3 getInstance(Context context) {
        if (instance == null) {
            instance = new ImageManager3();
        }
        return instance;
    }

    /** Downloads and decodes the image at the URL; null when it can't be fetched or decoded. Not on the main thread. */
    public Bitmap getBitmap(String url) {
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                // decodeStream gives null for data that is not an image, and the caller gets that
                // null.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        }
    }
}
