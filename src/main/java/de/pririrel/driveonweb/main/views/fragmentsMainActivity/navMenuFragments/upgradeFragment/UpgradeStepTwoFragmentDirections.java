package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import de.pririrel.driveonweb.R;

/**
 * Factory method for the action that leads from UpgradeStepTwoFragment to the next upgrade step. The action carries
 * no arguments; the steps share their data through UpgradeConstants.
 */
public class UpgradeStepTwoFragmentDirections {
    private UpgradeStepTwoFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionUpgradeStepTwoFragmentToUpgradeStepThreeFragment() {
        return new ActionOnlyNavDirections(R.id.action_upgradeStepTwoFragment_to_upgradeStepThreeFragment);
    }
}
