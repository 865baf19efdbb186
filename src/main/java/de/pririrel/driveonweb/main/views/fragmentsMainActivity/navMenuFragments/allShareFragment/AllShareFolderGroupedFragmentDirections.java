/*
 * Builds the action from the share overview to the publish screen. The factory puts folderId and
 * type into a fresh Bundle and pairs it with the action id in a private NavDirections, which the
 * navigation component reads back through its getters.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import de.pririrel.driveonweb.R;

/**
 * Actions that leave the share overview.
 */
public class AllShareFolderGroupedFragmentDirections {
    private AllShareFolderGroupedFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionAllSharedFolderGroupedToAllSharePublishFragment(@NonNull String folderId, @NonNull String type) {
        Bundle bundle = new Bundle();
        bundle.putString("folderId", folderId);
        bundle.putString("type", type);
        return new Action(R.id.action_allSharedFolderGrouped_to_allSharePublishFragment, bundle);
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
            // Hands out the stored Bundle itself, so each call yields the same instance and
            // changes made to it stay visible.
            return this.arguments;
        }
    }
}
