/*
 * Builds the self action of the folder chooser, which targets the chooser again with a
 * sub-folder's id. The factory stores that id under the key that
 * ShareExtensionFragmentArgs.fromBundle requires. It wraps the Bundle with the action id in a
 * private NavDirections.
 */
package de.pririrel.driveonweb.main.views.fragmentsShareExtension;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import de.pririrel.driveonweb.R;

/**
 * Actions of the folder chooser: opening a sub-folder.
 */
public class ShareExtensionFragmentDirections {
    private ShareExtensionFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionShareExtensionFragmentSelf(@NonNull String id) {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        return new Action(R.id.action_shareExtensionFragment_self, bundle);
    }

    /** An action id with the arguments the target reads by key. */
    private static class Action implements NavDirections {
        private final int actionId;
        private final Bundle arguments;

        Action(int actionId, Bundle arguments) {
            this.actionId = actionId;
            this.arguments = arguments;
        }

        @Override
        public int getActionId() {
            return this.actionId;
        }

        @NonNull
        @Override
        public Bundle getArguments() {
            // Returns the stored Bundle itself, not a copy, so every call yields the same
            // instance.
            return this.arguments;
        }
    }
}
