/*
 * Reads the item to share, and optionally an existing share, out of a navigation Bundle.
 * fromBundle requires id, type and name, checked in that order, and throws
 * IllegalArgumentException on the first one absent. shareId is read with no check at all. The
 * private constructor leaves fromBundle as the only factory.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.shareOrPublishFragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Typed arguments of the share screen: the item to share and, when inviting more people, the existing share.
 */
public class ShareFragmentArgs {
    private String id;
    private String type;
    private String name;
    private String shareId;

    private ShareFragmentArgs() {
    }

    @NonNull
    public static ShareFragmentArgs fromBundle(@NonNull Bundle bundle) {
        ShareFragmentArgs result = new ShareFragmentArgs();
        bundle.setClassLoader(ShareFragmentArgs.class.getClassLoader());
        // As with the other keys, only presence is checked: id mapped to null passes, and getId
        // returns null.
        if (!bundle.containsKey("id")) {
            throw new IllegalArgumentException("Required argument \"id\" is missing and does not have an android:defaultValue");
        }
        result.id = bundle.getString("id");
        if (!bundle.containsKey("type")) {
            throw new IllegalArgumentException("Required argument \"type\" is missing and does not have an android:defaultValue");
        }
        result.type = bundle.getString("type");
        if (!bundle.containsKey("name")) {
            throw new IllegalArgumentException("Required argument \"name\" is missing and does not have an android:defaultValue");
        }
        result.name = bundle.getString("name");
        // shareId is optional: a Bundle without the key and a Bundle with it mapped to null both
        // give null here.
        result.shareId = bundle.getString("shareId");
        return result;
    }

    @NonNull
    public String getId() {
        return this.id;
    }

    @NonNull
    public String getType() {
        return this.type;
    }

    @NonNull
    public String getName() {
        return this.name;
    }

    /**
     * Returns null when no existing share was passed in the arguments.
     */
    @Nullable
    public String getShareId() {
        return this.shareId;
    }
}
