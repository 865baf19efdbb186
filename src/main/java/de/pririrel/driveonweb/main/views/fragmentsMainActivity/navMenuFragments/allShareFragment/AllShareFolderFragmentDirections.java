/*
 * Builds the two actions that leave a folder's share list: one to the share screen of an item, one
 * to the expanded group of a single share. Each fills a Bundle with the keys its target reads and
 * pairs it with the action id in Action.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import de.pririrel.driveonweb.R;

/**
 * Actions that leave the share list of one folder or gallery.
 */
public class AllShareFolderFragmentDirections {
    private AllShareFolderFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionAllSharePublishFragmentToShareFragment(@NonNull String id, @NonNull String type, @NonNull String name, @Nullable String shareId) {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("type", type);
        bundle.putString("name", name);
        // A null shareId is stored as a null value under the key, not left out.
        bundle.putString("shareId", shareId);
        return new Action(R.id.action_allSharePublishFragment_to_shareFragment, bundle);
    }

    @NonNull
    public static NavDirections actionAllSharePublishFragmentToAllSharedFolderGroupedExpanded(@NonNull String folderId, @NonNull String shareId, @NonNull String type) {
        Bundle bundle = new Bundle();
        bundle.putString("folderId", folderId);
        bundle.putString("shareId", shareId);
        bundle.putString("type", type);
        return new Action(R.id.action_allSharePublishFragment_to_allSharedFolderGroupedExpanded, bundle);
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
            // Returns the stored Bundle itself, not a copy, so every call gets the same instance
            // and sees any change made to it.
            return this.arguments;
        }
    }
}
