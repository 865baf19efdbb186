package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import de.pririrel.driveonweb.R;

/**
 * Factory methods for the actions that leave the favourites. Each returns a NavDirections that
 * carries the action id and the arguments the target reads by key.
 */
public class FavoritesFragmentDirections {
    private FavoritesFragmentDirections() {
    }

    /** Opens the folder of a shortcut in the explorer. */
    @NonNull
    public static NavDirections actionFavoritesFragmentToMainFragment2(@NonNull String id, @NonNull String name) {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("name", name);
        return new ExplorerFragmentDirections.Action(R.id.action_favoritesFragment_to_mainFragment2, bundle);
    }
}
