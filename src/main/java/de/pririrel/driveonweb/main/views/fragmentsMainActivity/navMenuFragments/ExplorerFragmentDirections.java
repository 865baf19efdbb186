/*
 * Each public method fills a fresh Bundle with the keys its target reads and wraps it, together
 * with the action id, in Action. chooserArguments and Action are package-visible so the favourites
 * and last-opened directions in this package reuse them. That keeps the chooser keys and the
 * copying behaviour in one place.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import de.pririrel.driveonweb.R;
import de.pririrel.driveonweb.main.models.explorer.ExplorerItem;

/**
 * Factory methods for the actions that leave the explorer. Each returns a NavDirections that
 * carries the action id and the arguments the target reads by key.
 */
public class ExplorerFragmentDirections {
    private ExplorerFragmentDirections() {
    }

    /** Opens a subfolder in a new explorer. */
    @NonNull
    public static NavDirections actionMainFragmentSelf(@Nullable String id, @Nullable String name) {
        // A null id and name are stored as null values. ExplorerFragmentArgs reads them back as
        // null, which makes the new explorer show the root folder.
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("name", name);
        return new Action(R.id.action_mainFragment_self, bundle);
    }

    @NonNull
    public static NavDirections actionMainFragmentToCloudSyncFolder(@NonNull String id, @NonNull String name) {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("name", name);
        return new Action(R.id.action_mainFragment_to_cloudSyncFolder, bundle);
    }

    @NonNull
    public static NavDirections actionMainFragmentToChooseFolderCopyFragment(@NonNull String id, @NonNull String name,
            @NonNull String parentFolderID, @NonNull String navigateToID, @NonNull String type) {
        // Copy and move build identical arguments and differ only in the action id.
        return new Action(R.id.action_mainFragment_to_chooseFolderCopyFragment,
                chooserArguments(id, name, parentFolderID, navigateToID, type));
    }

    @NonNull
    public static NavDirections actionMainFragmentToChooseFolderMoveFragment(@NonNull String id, @NonNull String name,
            @NonNull String parentFolderID, @NonNull String navigateToID, @NonNull String type) {
        return new Action(R.id.action_mainFragment_to_chooseFolderMoveFragment,
                chooserArguments(id, name, parentFolderID, navigateToID, type));
    }

    @NonNull
    public static NavDirections actionMainFragmentToImageViewPagerFragment(int position, @NonNull String location) {
        Bundle bundle = new Bundle();
        // The position indexes the activity's image list; ImageViewPagerFragmentArgs requires this
        // key.
        bundle.putInt("position", position);
        bundle.putString("location", location);
        return new Action(R.id.action_mainFragment_to_imageViewPagerFragment, bundle);
    }

    @NonNull
    public static NavDirections actionMainFragmentToMultiselectFragment(@NonNull String id, @NonNull ExplorerItem item,
            boolean galleryFragment, boolean sharedLinkFragment) {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        // The cast throws ClassCastException for an ExplorerItem that doesn't implement
        // Parcelable; ImageItem and its subclasses do implement it.
        bundle.putParcelable("item", (Parcelable) item);
        bundle.putBoolean("galleryFragment", galleryFragment);
        // MultiselectFragmentArgs reads only id, item and galleryFragment, so this flag is carried
        // but not read there.
        bundle.putBoolean("sharedLinkFragment", sharedLinkFragment);
        return new Action(R.id.action_mainFragment_to_multiselectFragment, bundle);
    }

    /** Opens the publish screen of the item. */
    @NonNull
    public static NavDirections actionMainFragmentToShareLinkFragment(@NonNull String id, @NonNull String type, @NonNull String name) {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("type", type);
        bundle.putString("name", name);
        return new Action(R.id.action_mainFragment_to_shareLinkFragment, bundle);
    }

    @NonNull
    public static NavDirections actionMainFragmentToShareFragment(@NonNull String id, @NonNull String type, @NonNull String name,
            @Nullable String shareId) {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("type", type);
        bundle.putString("name", name);
        // shareId may be null; putString then stores the key with a null value.
        bundle.putString("shareId", shareId);
        return new Action(R.id.action_mainFragment_to_shareFragment, bundle);
    }

    /** The five keys the folder choosers read. */
    static Bundle chooserArguments(String id, String name, String parentFolderID, String navigateToID, String type) {
        // Example: copying a file from folder A while showing the root puts parentFolderID = A and
        // leaves navigateToID empty. All five values must be non-null for the chooser's fromBundle
        // to accept them.
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("name", name);
        bundle.putString("parentFolderID", parentFolderID);
        bundle.putString("navigateToID", navigateToID);
        bundle.putString("type", type);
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
            // Returns a copy each time, so a caller or the navigation library changing the
            // returned Bundle leaves the action's own arguments untouched and the action reusable.
            return new Bundle(this.arguments);
        }
    }
}
