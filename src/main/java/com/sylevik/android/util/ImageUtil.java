/*
 * Loads an image from a URL into an ImageView through Picasso, using the context from
 * AycApplication. The public overloads wrap zero or one transformation into a list and pass it to
 * one of two private loaders. Both loaders turn off the fade-in. The callback loader also keeps
 * the result out of Picasso's memory cache and relays Picasso's success and error events to the
 * caller's ImageLoadSuccessCallback.
 */
package com.sylevik.android.util;

import android.widget.ImageView;

import com.sylevik.android.application.AycApplication;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.Collections;
import java.util.List;

public class ImageUtil {
    public static void loadImage(String imageUrl, ImageView imageView) {
        // An empty list applies no transformation but still goes through the same list-based
        // loader.
        loadImageWithTransformation(imageUrl, imageView, Collections.<Transformation>emptyList());
    }

    public static void loadImageWithTransformation(String imageUrl, ImageView view, Transformation transform) {
        // singletonList lets a single transform reuse the list loader, and a null transform is
        // placed in the list as-is.
        List<Transformation> transformations = Collections.singletonList(transform);
        loadImageWithTransformation(imageUrl, view, transformations);
    }

    public static void loadImageWithTransformation(String imageUrl, ImageView view,
                                                   Transformation transform,
                                                   final ImageLoadSuccessCallback callback) {
        List<Transformation> transformations = Collections.singletonList(transform);
        loadImageWithTransformation(imageUrl, view, transformations, callback);
    }

    private static void loadImageWithTransformation(String imageUrl, ImageView view,
                                                   List<Transformation> transformations
                                                   ) {
        Picasso.with(AycApplication.getAppContext())
                .load(imageUrl)
                .noFade()
                .transform(transformations)
                .into(view);
    }
    private static void loadImageWithTransformation(String imageUrl, ImageView view,
                                                    List<Transformation> transformations,
                                                    final ImageLoadSuccessCallback callback) {
        Picasso.with(AycApplication.getAppContext())
                .load(imageUrl)
                .noFade()
                .transform(transformations)
                .memoryPolicy(MemoryPolicy.NO_STORE)
                .into(view, new Callback() {
                    @Override
                    public void onSuccess() {
                        // callback is dereferenced here without a check, so callers must pass a
                        // non-null callback.
                        callback.onSuccess();
                    }

                    @Override
                    public void onError() {
                        callback.onError();
                    }
                });
    }

    /**
     * Lets callers react to the load finishing or failing without depending on Picasso's own
     * Callback type.
     */
    public interface ImageLoadSuccessCallback {
        void onSuccess();

        void onError();
    }
}
