/*
 * Packs the five chooser keys into one Bundle when the action is created. Each getArguments call
 * hands out a copy, so changes made on the navigation side don't reach the stored arguments. The
 * keys match what ChooseFolderCopyFragmentArgs.fromBundle requires, and a null for any of them
 * makes that read throw.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.chooseFolder;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import de.pririrel.driveonweb.R;

/**
 * Factory method for the action that re-opens the single-element copy folder chooser on another
 * folder, carrying the copied item's arguments along.
 */
public class ChooseFolderCopyFragmentDirections {
    private ChooseFolderCopyFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionChooseFolderCopyFragmentSelf(@NonNull String id, @NonNull String name,
            @NonNull String parentFolderID, @NonNull String navigateToID, @NonNull String type) {
        final Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("name", name);
        bundle.putString("parentFolderID", parentFolderID);
        bundle.putString("navigateToID", navigateToID);
        bundle.putString("type", type);
        // Anonymous NavDirections that captures the final bundle built above.
        return new NavDirections() {
            @Override
            public int getActionId() {
                return R.id.action_chooseFolderCopyFragment_self;
            }

            @NonNull
            @Override
            public Bundle getArguments() {
                return new Bundle(bundle);
            }
        };
    }
}
