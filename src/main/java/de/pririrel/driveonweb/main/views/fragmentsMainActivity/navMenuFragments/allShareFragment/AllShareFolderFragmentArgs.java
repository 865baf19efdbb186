/*
 * Reads the folder id and type of the share list from its Bundle and fails fast when either key is
 * absent.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Typed arguments of the share list of one folder or gallery.
 */
public class AllShareFolderFragmentArgs {
    private String folderId;
    private String type;

    private AllShareFolderFragmentArgs() {
    }

    @NonNull
    public static AllShareFolderFragmentArgs fromBundle(@NonNull Bundle bundle) {
        AllShareFolderFragmentArgs result = new AllShareFolderFragmentArgs();
        bundle.setClassLoader(AllShareFolderFragmentArgs.class.getClassLoader());
        // containsKey passes for a key stored with a null value, so this check catches only absent
        // keys. The checks run in order, so with both keys absent the error names folderId.
        if (!bundle.containsKey("folderId")) {
            throw new IllegalArgumentException("Required argument \"folderId\" is missing and does not have an android:defaultValue");
        }
        result.folderId = bundle.getString("folderId");
        if (!bundle.containsKey("type")) {
            throw new IllegalArgumentException("Required argument \"type\" is missing and does not have an android:defaultValue");
        }
        result.type = bundle.getString("type");
        return result;
    }

    @NonNull
    public String getFolderId() {
        return this.folderId;
    }

    @NonNull
    public String getType() {
        return this.type;
    }
}
