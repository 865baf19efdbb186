/*
 * Reads the multi-select screen's arguments from the Bundle that the explorer's action builds.
 * Only "id" is mandatory; the first item falls back to null and the gallery flag to false. Keys
 * this class doesn't read, such as "sharedLinkFragment", are ignored.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.pririrel.driveonweb.main.models.explorer.ExplorerItem;

/**
 * Typed arguments of the multi-select screen: the folder shown, the item selected first and
 * whether the screen was opened from a gallery.
 */
public class MultiselectFragmentArgs {
    private String id;
    private ExplorerItem item;
    private boolean galleryFragment;

    private MultiselectFragmentArgs() {
    }

    @NonNull
    public static MultiselectFragmentArgs fromBundle(@NonNull Bundle bundle) {
        MultiselectFragmentArgs result = new MultiselectFragmentArgs();
        // Sets the class loader so the Parcelable item can be rebuilt from the app's own classes.
        bundle.setClassLoader(MultiselectFragmentArgs.class.getClassLoader());
        if (!bundle.containsKey("id")) {
            throw new IllegalArgumentException("Required argument \"id\" is missing and does not have an android:defaultValue");
        }
        result.id = bundle.getString("id");
        result.item = bundle.getParcelable("item");
        // getBoolean yields false when the key is absent.
        result.galleryFragment = bundle.getBoolean("galleryFragment");
        return result;
    }

    @NonNull
    public String getId() {
        return this.id;
    }

    @Nullable
    public ExplorerItem getItem() {
        return this.item;
    }

    public boolean getGalleryFragment() {
        return this.galleryFragment;
    }
}
