package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import de.pririrel.driveonweb.R;

/**
 * Factory methods for the actions that leave the last opened files. Each returns a NavDirections
 * that carries the action id and the arguments the target reads by key.
 */
public class LastOpenedFragmentDirections {
    private LastOpenedFragmentDirections() {
    }

    /** Opens a folder in the explorer. */
    @NonNull
    public static NavDirections actionLastOpenedFragmentToMainFragment(@NonNull String id, @NonNull String name) {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("name", name);
        return new ExplorerFragmentDirections.Action(R.id.action_lastOpenedFragment_to_mainFragment, bundle);
    }

    /** Opens the image viewer at position of the activity's image list. */
    @NonNull
    public static NavDirections actionLastOpenedFragmentToImageViewPagerFragment(int position, @NonNull String location) {
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putString("location", location);
        return new ExplorerFragmentDirections.Action(R.id.action_lastOpenedFragment_to_imageViewPagerFragment, bundle);
    }

    @NonNull
    public static NavDirections actionLastOpenedFragmentToChooseFolderCopyFragment(@NonNull String id, @NonNull String name,
            @NonNull String parentFolderID, @NonNull String navigateToID, @NonNull String type) {
        return new ExplorerFragmentDirections.Action(R.id.action_lastOpenedFragment_to_chooseFolderCopyFragment,
                ExplorerFragmentDirections.chooserArguments(id, name, parentFolderID, navigateToID, type));
    }

    @NonNull
    public static NavDirections actionLastOpenedFragmentToChooseFolderMoveFragment(@NonNull String id, @NonNull String name,
            @NonNull String parentFolderID, @NonNull String navigateToID, @NonNull String type) {
        return new ExplorerFragmentDirections.Action(R.id.action_lastOpenedFragment_to_chooseFolderMoveFragment,
                ExplorerFragmentDirections.chooserArguments(id, name, parentFolderID, navigateToID, type));
    }

    /** Opens the publish screen of the item. */
    @NonNull
    public static NavDirections actionLastOpenedFragmentToPublishFragment(@NonNull String id, @NonNull String type, @NonNull String name) {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("type", type);
        bundle.putString("name", name);
        return new ExplorerFragmentDirections.Action(R.id.action_lastOpenedFragment_to_publishFragment, bundle);
    }
}
