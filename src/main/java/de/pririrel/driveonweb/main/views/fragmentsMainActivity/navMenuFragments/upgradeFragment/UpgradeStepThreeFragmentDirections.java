package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import de.pririrel.driveonweb.R;

/**
 * Factory method for the action that leads from UpgradeStepThreeFragment to the next upgrade step. The action carries
 * no arguments; the steps share their data through UpgradeConstants.
 */
public class UpgradeStepThreeFragmentDirections {
    private UpgradeStepThreeFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionUpgradeStepThreeFragmentToUpgradeStepFourFragment() {
        return new ActionOnlyNavDirections(R.id.action_upgradeStepThreeFragment_to_upgradeStepFourFragment);
    }
}
