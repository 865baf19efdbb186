/*
 * Carries one required int argument, "position", for the image preview fragment, to and from an
 * Android Bundle. fromBundle reads it and rejects a Bundle without it, and toBundle writes it back
 * under the same key. Builder starts from an existing instance or a raw int and produces new
 * instances. Equality and hashing depend only on position.
 */
package de.pririrel.driveonweb.main.views.fragmentsSharedLinkViewActivity.imagePreviewFragment;

import android.os.Bundle;

import androidx.annotation.NonNull;

public class ImagePreviewFragmentArgs {
    /**
     * Set only by fromBundle or Builder.build, because the constructor is private.
     */
    private int position;

    private ImagePreviewFragmentArgs() {
    }

    @SuppressWarnings("unchecked")
    public static ImagePreviewFragmentArgs fromBundle(@NonNull Bundle bundle) {

        ImagePreviewFragmentArgs __result = new ImagePreviewFragmentArgs();
        bundle.setClassLoader(ImagePreviewFragmentArgs.class.getClassLoader());
        // A missing key throws instead of falling back to getInt's default of 0, so an absent
        // argument is never mistaken for position 0.
        if (bundle.containsKey("position")) {
            int position;
            position = bundle.getInt("position");
            __result.position = position;
        } else {
            throw new IllegalArgumentException("Required argument \"position\" is missing and does not have an android:defaultValue");
        }
        return __result;
    }

    public int getPosition() {
        return position;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle toBundle() {
        Bundle __result = new Bundle();
        // Uses the key fromBundle reads, so fromBundle(args.toBundle()) equals args.
        __result.putInt("position", this.position);
        return __result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        ImagePreviewFragmentArgs that = (ImagePreviewFragmentArgs) object;
        if (this.position != that.position) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int __result = 1;
        // With position 5 the hash is 31 * 1 + 5 = 36, so equal positions give equal hashes.
        __result = 31 * __result + position;
        return __result;
    }

    public static class Builder {
        private int position;

        public Builder(ImagePreviewFragmentArgs original) {
            // Copies the int, so later setPosition calls leave the original untouched.
            this.position = original.position;
        }

        public Builder(int position) {
            this.position = position;
        }

        @NonNull
        public ImagePreviewFragmentArgs build() {
            ImagePreviewFragmentArgs __result = new ImagePreviewFragmentArgs();
            __result.position = this.position;
            return __result;
        }

        @NonNull
        public Builder setPosition(int position) {
            this.position = position;
            // Returning this lets setter calls chain before build().
            return this;
        }

        public int getPosition() {
            return position;
        }
    }
}
