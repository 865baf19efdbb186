/*
 * Builds the actions that leave a gallery's pictures, to the image viewer and to multi-select.
 * Both reuse the package-private Action and multiselectArguments of GalerieFragmentDirections.
 * Their Bundles therefore match those built for the gallery list, and a change to that helper
 * affects both screens.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.galerieFragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import de.pririrel.driveonweb.R;
import de.pririrel.driveonweb.main.models.explorer.ExplorerItem;

/**
 * Factory methods for the actions that leave the pictures of a gallery.
 */
public class GalerieDetailFragmentDirections {
    private GalerieDetailFragmentDirections() {
    }

    /** Opens the image viewer at position of the activity's image list. */
    @NonNull
    public static NavDirections actionGalerieDetailFragment3ToImageViewPagerFragment(int position, @NonNull String location) {
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putString("location", location);
        // The shared Action returns a fresh copy of this Bundle on each getArguments call.
        return new GalerieFragmentDirections.Action(R.id.action_galerieDetailFragment3_to_imageViewPagerFragment, bundle);
    }

    @NonNull
    public static NavDirections actionGalerieDetailFragment3ToMultiselectFragment(@NonNull String id, @NonNull ExplorerItem item,
            boolean galleryFragment, boolean sharedLinkFragment) {
        // The multi-select Bundle is built by the same helper the gallery list uses, so it carries
        // the same four keys: id, item, galleryFragment and sharedLinkFragment.
        return new GalerieFragmentDirections.Action(R.id.action_galerieDetailFragment3_to_multiselectFragment,
                GalerieFragmentDirections.multiselectArguments(id, item, galleryFragment, sharedLinkFragment));
    }
}
