// Stand-in for Yandex MapKit's com.yandex.runtime.image.ImageProvider (not served on Maven
// Central): holds the bitmap a placemark shows.
package com.yandex.runtime.image;

import android.graphics.Bitmap;

import java.util.UUID;

public class ImageProvider {

    private final Bitmap image;
    private final String id;

    protected ImageProvider(Bitmap image, String id) {
        this.image = image;
        this.id = id;
    }

    public static ImageProvider fromBitmap(Bitmap bitmap) {
        return new ImageProvider(bitmap, UUID.randomUUID().toString());
    }

    /**
     * The cacheable flag is ignored in this stub. In MapKit it lets the image be cached and reused
     * under id.
     */
    public static ImageProvider fromBitmap(Bitmap bitmap, boolean cacheable, String id) {
        return new ImageProvider(bitmap, id);
    }

    public Bitmap getImage() {
        return image;
    }

    public String getId() {
        return id;
    }
}
