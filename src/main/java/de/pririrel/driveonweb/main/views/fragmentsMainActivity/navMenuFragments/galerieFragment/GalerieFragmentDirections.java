/*
 * Builds the actions that leave the list of galleries: to a gallery's pictures, to multi-select,
 * and to the publish and share screens. Each factory fills a new Bundle under fixed keys and wraps
 * it with its action id in Action. Action and multiselectArguments are package-private so that
 * GalerieDetailFragmentDirections can reuse them. getArguments returns a copy each time, so adding
 * or removing keys in the result leaves the stored arguments unchanged.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.galerieFragment;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import de.pririrel.driveonweb.R;
import de.pririrel.driveonweb.main.models.explorer.ExplorerItem;

/**
 * Factory methods for the actions that leave the list of galleries. Each returns a NavDirections
 * that carries the action id and the arguments the target reads by key.
 */
public class GalerieFragmentDirections {
    private GalerieFragmentDirections() {
    }

    /** Opens the pictures of a gallery: id is the gallery's folder, folderId the gallery itself. */
    @NonNull
    public static NavDirections actionGalerieFragmentToGalerieDetailFragment(@NonNull String id, @NonNull String name,
            @NonNull String folderId) {
        // GalerieDetailFragmentArgs.fromBundle reads these same three keys and throws
        // IllegalArgumentException when any of them reads as null.
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("name", name);
        bundle.putString("folderId", folderId);
        return new Action(R.id.action_galerieFragment_to_galerieDetailFragment, bundle);
    }

    @NonNull
    public static NavDirections actionGalerieFragmentToMultiselectFragment(@NonNull String id, @NonNull ExplorerItem item,
            boolean galleryFragment, boolean sharedLinkFragment) {
        return new Action(R.id.action_galerieFragment_to_multiselectFragment,
                multiselectArguments(id, item, galleryFragment, sharedLinkFragment));
    }

    /** Opens the publish screen of the gallery. */
    @NonNull
    public static NavDirections actionGalerieFragmentToShareLinkFragment(@NonNull String id, @NonNull String type, @NonNull String name) {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("type", type);
        bundle.putString("name", name);
        return new Action(R.id.action_galerieFragment_to_shareLinkFragment, bundle);
    }

    @NonNull
    public static NavDirections actionGalerieFragmentToShareFragment(@NonNull String id, @NonNull String type, @NonNull String name,
            @Nullable String shareId) {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("type", type);
        bundle.putString("name", name);
        // shareId is nullable and is stored under its key as given, so the target finds the key
        // present even when no share exists.
        bundle.putString("shareId", shareId);
        return new Action(R.id.action_galerieFragment_to_shareFragment, bundle);
    }

    /** The keys the multi-select screen reads. */
    static Bundle multiselectArguments(String id, ExplorerItem item, boolean galleryFragment, boolean sharedLinkFragment) {
        // Each call makes a new Bundle, and both multi-select actions in this package take their
        // arguments from here.
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        // The cast is checked at run time: an ExplorerItem that is not Parcelable throws
        // ClassCastException here.
        bundle.putParcelable("item", (Parcelable) item);
        bundle.putBoolean("galleryFragment", galleryFragment);
        bundle.putBoolean("sharedLinkFragment", sharedLinkFragment);
        return bundle;
    }

    /** An action id with its arguments. */
    static class Action implements NavDirections {
        private final int actionId;
        private final Bundle arguments;

        Action(int actionId, @NonNull Bundle arguments) {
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
            // The copy is shallow: keys are duplicated, but a Parcelable value such as item is
            // shared with the stored Bundle.
            return new Bundle(this.arguments);
        }
    }
}
