/*
 * Builds the navigation actions that leave the cloud-sync folder: to multi-select, to publish, to
 * a sub-folder of the same screen, to the copy and move folder choosers, and to the image viewer.
 * Each factory fills a new Bundle under fixed keys and pairs it with its action id in the private
 * Action class. The copy and move choosers share one helper, so both carry the same five keys.
 * Action hands out a copy on each call, so adding or removing keys in the result leaves the stored
 * arguments unchanged.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.cloudSyncFolder;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import de.pririrel.driveonweb.R;
import de.pririrel.driveonweb.main.models.explorer.ExplorerItem;

/**
 * Factory methods for the actions that leave the cloud-sync folder. Each returns a NavDirections
 * that carries the action id and the arguments the target reads by key.
 */
public class CloudSyncFolderDirections {
    private CloudSyncFolderDirections() {
    }

    @NonNull
    public static NavDirections actionCloudSyncFolderToMultiselectFragment(@NonNull String id, @NonNull ExplorerItem item,
            boolean galleryFragment, boolean sharedLinkFragment) {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        // The cast is checked at run time: an ExplorerItem that does not implement Parcelable
        // throws ClassCastException here.
        bundle.putParcelable("item", (Parcelable) item);
        // Both flags are always written, so the target finds false rather than a missing key when
        // a caller passes false.
        bundle.putBoolean("galleryFragment", galleryFragment);
        bundle.putBoolean("sharedLinkFragment", sharedLinkFragment);
        return new Action(R.id.action_cloudSyncFolder_to_multiselectFragment, bundle);
    }

    /** Opens the publish screen of the item. */
    @NonNull
    public static NavDirections actionCloudSyncFolderToPublishFragment(@NonNull String id, @NonNull String type, @NonNull String name) {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("type", type);
        bundle.putString("name", name);
        return new Action(R.id.action_cloudSyncFolder_to_publishFragment, bundle);
    }

    /** Opens a sub-folder of the sync folder in a new cloud-sync screen. */
    @NonNull
    public static NavDirections actionCloudSyncFolderSelf(@NonNull String id, @NonNull String name) {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("name", name);
        return new Action(R.id.action_cloudSyncFolder_self, bundle);
    }

    @NonNull
    public static NavDirections actionCloudSyncFolderToChooseFolderCopyFragment(@NonNull String id, @NonNull String name,
            @NonNull String parentFolderID, @NonNull String navigateToID, @NonNull String type) {
        // Copy and move differ only in their action id; their arguments both come from
        // chooserArguments, so a key added there reaches both targets.
        return new Action(R.id.action_cloudSyncFolder_to_chooseFolderCopyFragment,
                chooserArguments(id, name, parentFolderID, navigateToID, type));
    }

    @NonNull
    public static NavDirections actionCloudSyncFolderToChooseFolderMoveFragment(@NonNull String id, @NonNull String name,
            @NonNull String parentFolderID, @NonNull String navigateToID, @NonNull String type) {
        return new Action(R.id.action_cloudSyncFolder_to_chooseFolderMoveFragment,
                chooserArguments(id, name, parentFolderID, navigateToID, type));
    }

    @NonNull
    public static NavDirections actionCloudSyncFolderToImageViewPagerFragment(int position, @NonNull String location) {
        Bundle bundle = new Bundle();
        // position is stored as given; nothing here checks it against the image list named by
        // location.
        bundle.putInt("position", position);
        bundle.putString("location", location);
        return new Action(R.id.action_cloudSyncFolder_to_imageViewPagerFragment, bundle);
    }

    /** The five keys the folder choosers read. */
    private static Bundle chooserArguments(String id, String name, String parentFolderID, String navigateToID, String type) {
        // A new Bundle on each call keeps two actions from ever sharing arguments. The keys are
        // spelled exactly as the parameters, parentFolderID and navigateToID included, and the
        // reader must use the same spelling.
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("name", name);
        bundle.putString("parentFolderID", parentFolderID);
        bundle.putString("navigateToID", navigateToID);
        bundle.putString("type", type);
        return bundle;
    }

    /** An action id with its arguments. */
    private static class Action implements NavDirections {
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
            // The copy is shallow: the key set is duplicated, but a Parcelable value such as item
            // is the same object in both.
            return new Bundle(this.arguments);
        }
    }
}
