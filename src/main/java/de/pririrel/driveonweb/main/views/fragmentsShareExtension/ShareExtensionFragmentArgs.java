/*
 * Reads the single argument of the folder chooser, the id of the folder to show, out of a
 * navigation Bundle. fromBundle throws IllegalArgumentException when the key is absent, and the
 * private constructor leaves it as the only factory.
 */
package de.pririrel.driveonweb.main.views.fragmentsShareExtension;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Typed arguments of the folder chooser: the folder to show.
 */
public class ShareExtensionFragmentArgs {
    private String id;

    private ShareExtensionFragmentArgs() {
    }

    @NonNull
    public static ShareExtensionFragmentArgs fromBundle(@NonNull Bundle bundle) {
        ShareExtensionFragmentArgs result = new ShareExtensionFragmentArgs();
        bundle.setClassLoader(ShareExtensionFragmentArgs.class.getClassLoader());
        // Only presence is checked: an id mapped to null passes, and getId then returns null.
        if (!bundle.containsKey("id")) {
            throw new IllegalArgumentException("Required argument \"id\" is missing and does not have an android:defaultValue");
        }
        result.id = bundle.getString("id");
        return result;
    }

    @NonNull
    public String getId() {
        return this.id;
    }
}
