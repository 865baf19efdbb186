/*
 * Reads the id, type and name of the item to publish out of a navigation Bundle. The private
 * constructor leaves fromBundle as the only way to get an instance. It checks the keys in the
 * order id, type, name and throws IllegalArgumentException naming the first one absent. The
 * getters return what was read.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.shareOrPublishFragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Typed arguments of the publish screen: the item to publish as a link.
 */
public class PublishFragmentArgs {
    private String id;
    private String type;
    private String name;

    private PublishFragmentArgs() {
    }

    @NonNull
    public static PublishFragmentArgs fromBundle(@NonNull Bundle bundle) {
        PublishFragmentArgs result = new PublishFragmentArgs();
        // Sets the class loader before any read, so a parcelled Bundle can resolve the classes of
        // its values.
        bundle.setClassLoader(PublishFragmentArgs.class.getClassLoader());
        // Presence is checked, not the value: a key mapped to null passes, and its getter then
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
}
