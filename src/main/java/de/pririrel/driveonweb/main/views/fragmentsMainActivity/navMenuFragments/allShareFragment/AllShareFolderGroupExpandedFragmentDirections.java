/*
 * Builds the navigation action from a share's member list to the share screen. The factory packs
 * id, type, name and shareId under fixed keys into a new Bundle. It then pairs that Bundle with
 * the action id in a private NavDirections, which the navigation component reads through the two
 * getters.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import de.pririrel.driveonweb.R;

/**
 * Actions that leave the member list of one share.
 */
public class AllShareFolderGroupExpandedFragmentDirections {
    private AllShareFolderGroupExpandedFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionAllSharedFolderGroupedExpandedToShareFragment(@NonNull String id, @NonNull String type, @NonNull String name, @Nullable String shareId) {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("type", type);
        bundle.putString("name", name);
        // shareId may be null, and it is still written under its key, so the target finds the key
        // present with a null value.
        bundle.putString("shareId", shareId);
        return new Action(R.id.action_allSharedFolderGroupedExpanded_to_shareFragment, bundle);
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
            // Returns the Bundle the factory built, not a copy, so every call yields the same
            // instance and any change a caller makes to it is seen later.
            return this.arguments;
        }
    }
}
