/*
 * Builds the navigation actions that leave the shared link view, each pairing a generated action
 * id from R.id with a Bundle of its arguments. The three factory methods write their keys under
 * fixed names, and the target screens read them back by those same names. Renaming a key here
 * therefore breaks the reading side; SharedLinkViewFragmentArgs, for example, reads "publicID".
 * All three factories return the private Action class as their NavDirections carrier.
 */
package de.pririrel.driveonweb.main.views.fragmentsSharedLinkViewActivity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import de.pririrel.driveonweb.R;

import de.pririrel.driveonweb.main.models.explorer.ExplorerItem;

/**
 * Actions of the shared link view: a sub-folder of the link, the image preview and multi-select.
 */
public class SharedLinkViewFragmentDirections {
    /**
     * Only the static factories are used, so no instance is ever made.
     */
    private SharedLinkViewFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionSharedLinkViewFragmentSelf(@NonNull String publicID) {
        Bundle bundle = new Bundle();
        bundle.putString("publicID", publicID);
        // Targets the shared link view itself with another publicID, under the key that
        // SharedLinkViewFragmentArgs.fromBundle reads.
        return new Action(R.id.action_sharedLinkViewFragment_self, bundle);
    }

    @NonNull
    public static NavDirections actionSharedLinkViewFragmentToImagePreviewFragment(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        // The position goes in as a plain int and is not checked against any list here.
        return new Action(R.id.action_sharedLinkViewFragment_to_imagePreviewFragment, bundle);
    }

    @NonNull
    public static NavDirections actionSharedLinkViewFragmentToMultiselectSharedLinkFragment(@NonNull String id, @NonNull ExplorerItem item, boolean galleryFragment, boolean sharedLink) {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        // The item travels as a Parcelable inside the Bundle, and the two flags travel as plain
        // booleans.
        bundle.putParcelable("item", item);
        bundle.putBoolean("galleryFragment", galleryFragment);
        bundle.putBoolean("sharedLink", sharedLink);
        return new Action(R.id.action_sharedLinkViewFragment_to_multiselectSharedLinkFragment, bundle);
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
            return this.arguments;
        }
    }
}
