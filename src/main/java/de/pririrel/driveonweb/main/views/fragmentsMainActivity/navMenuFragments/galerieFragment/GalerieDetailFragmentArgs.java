package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.galerieFragment;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Typed arguments of the pictures of a gallery, read from its Bundle: id is the gallery's folder,
 * folderId the gallery itself, name its title.
 */
public class GalerieDetailFragmentArgs {
    private String id;
    private String name;
    private String folderId;

    private GalerieDetailFragmentArgs() {
    }

    /** Throws IllegalArgumentException when an argument is missing. */
    @NonNull
    public static GalerieDetailFragmentArgs fromBundle(@NonNull Bundle bundle) {
        GalerieDetailFragmentArgs result = new GalerieDetailFragmentArgs();
        bundle.setClassLoader(GalerieDetailFragmentArgs.class.getClassLoader());
        result.id = required(bundle, "id");
        result.name = required(bundle, "name");
        result.folderId = required(bundle, "folderId");
        return result;
    }

    private static String required(Bundle bundle, String key) {
        String value = bundle.getString(key);
        if (value == null) {
            throw new IllegalArgumentException("Required argument \"" + key + "\" is missing and does not have an android:defaultValue");
        }
        return value;
    }

    @NonNull
    public String getId() {
        return this.id;
    }

    @NonNull
    public String getName() {
        return this.name;
    }

    @NonNull
    public String getFolderId() {
        return this.folderId;
    }
}
