package de.pririrel.driveonweb.main.views.fragmentsMainActivity.chooseFolder;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Typed arguments of the single-element move folder chooser: the item (id, name, type), the folder it
 * comes from (parentFolderID) and the folder to show (navigateToID, empty for the root folder).
 * All five are required.
 */
public class ChooseFolderMoveFragmentArgs {
    private String id;
    private String name;
    private String parentFolderID;
    private String navigateToID;
    private String type;

    private ChooseFolderMoveFragmentArgs() {
    }

    @NonNull
    public static ChooseFolderMoveFragmentArgs fromBundle(@NonNull Bundle bundle) {
        ChooseFolderMoveFragmentArgs result = new ChooseFolderMoveFragmentArgs();
        bundle.setClassLoader(ChooseFolderMoveFragmentArgs.class.getClassLoader());
        result.id = required(bundle, "id");
        result.name = required(bundle, "name");
        result.parentFolderID = required(bundle, "parentFolderID");
        result.navigateToID = required(bundle, "navigateToID");
        result.type = required(bundle, "type");
        return result;
    }

    private static String required(Bundle bundle, String key) {
        String value = bundle.getString(key);
        if (value == null) {
            throw new IllegalArgumentException("Required argument \"" + key + "\" is missing or null");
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
    public String getParentFolderID() {
        return this.parentFolderID;
    }

    @NonNull
    public String getNavigateToID() {
        return this.navigateToID;
    }

    @NonNull
    public String getType() {
        return this.type;
    }
}
