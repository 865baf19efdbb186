/*
 * Reads the required position. A missing key fails at once instead of opening the viewer on a
 * default.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.imagePreviewFragment;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Typed arguments of the image viewer: the position in the activity's image list.
 */
public class ImageViewPagerFragmentArgs {
    private int position;

    private ImageViewPagerFragmentArgs() {
    }

    @NonNull
    public static ImageViewPagerFragmentArgs fromBundle(@NonNull Bundle bundle) {
        ImageViewPagerFragmentArgs result = new ImageViewPagerFragmentArgs();
        bundle.setClassLoader(ImageViewPagerFragmentArgs.class.getClassLoader());
        // Checked explicitly because getInt returns 0 for an absent key, which would open the
        // first image. The "location" key that the explorer also puts is not read here.
        if (!bundle.containsKey("position")) {
            throw new IllegalArgumentException("Required argument \"position\" is missing and does not have an android:defaultValue");
        }
        result.position = bundle.getInt("position");
        return result;
    }

    public int getPosition() {
        return this.position;
    }
}
