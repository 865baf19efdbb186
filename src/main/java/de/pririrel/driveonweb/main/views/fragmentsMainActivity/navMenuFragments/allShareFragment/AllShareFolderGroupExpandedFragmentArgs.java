/*
 * Reads the three string arguments of a share's member list out of a navigation Bundle into a
 * small holder. The constructor is private, so fromBundle is the only way to get an instance. It
 * checks each key in turn and throws IllegalArgumentException on the first one that is absent. The
 * getters then hand back what was read.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Typed arguments of the member list of one share.
 */
public class AllShareFolderGroupExpandedFragmentArgs {
    private String folderId;
    private String shareId;
    private String type;

    private AllShareFolderGroupExpandedFragmentArgs() {
    }

    @NonNull
    public static AllShareFolderGroupExpandedFragmentArgs fromBundle(@NonNull Bundle bundle) {
        AllShareFolderGroupExpandedFragmentArgs result = new AllShareFolderGroupExpandedFragmentArgs();
        // Sets the class loader before any read, so a Bundle that arrives parcelled can resolve
        // the classes of its values.
        bundle.setClassLoader(AllShareFolderGroupExpandedFragmentArgs.class.getClassLoader());
        // Keys are checked in the order folderId, shareId, type. For example, a Bundle holding
        // only type fails on folderId, and the message names that key.
        if (!bundle.containsKey("folderId")) {
            throw new IllegalArgumentException("Required argument \"folderId\" is missing and does not have an android:defaultValue");
        }
        // Only presence is checked, not the value: a key mapped to null passes, and its getter
        // then returns null.
        result.folderId = bundle.getString("folderId");
        if (!bundle.containsKey("shareId")) {
            throw new IllegalArgumentException("Required argument \"shareId\" is missing and does not have an android:defaultValue");
        }
        result.shareId = bundle.getString("shareId");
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
    public String getShareId() {
        return this.shareId;
    }

    @NonNull
    public String getType() {
        return this.type;
    }
}
