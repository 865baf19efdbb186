/*
 * Builds the single action from the published list to the publish screen, carrying the item's id,
 * type and name.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import de.pririrel.driveonweb.R;

/**
 * Actions that leave the list of all published items.
 */
public class AllPublishFragmentDirections {
    private AllPublishFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionAllPublishFragmentToPublishFragment(@NonNull String id, @NonNull String type, @NonNull String name) {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("type", type);
        bundle.putString("name", name);
        // These are the same three keys that the explorer's share-link action puts.
        return new Action(R.id.action_allPublishFragment_to_publishFragment, bundle);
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
            // Unlike the explorer's Action, this hands out the stored Bundle itself, so any change
            // a caller makes to it stays in the action.
            return this.arguments;
        }
    }
}
