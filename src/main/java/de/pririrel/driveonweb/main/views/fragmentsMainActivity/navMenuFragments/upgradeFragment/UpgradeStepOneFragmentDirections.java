package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import de.pririrel.driveonweb.R;

/**
 * Factory method for the action that leads from UpgradeStepOneFragment to the next upgrade step. The action carries
 * no arguments; the steps share their data through UpgradeConstants.
 */
public class UpgradeStepOneFragmentDirections {
    private UpgradeStepOneFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionUpgradeStepOneFragmentToUpgradeStepTwoFragment() {
        return new ActionOnlyNavDirections(R.id.action_upgradeStepOneFragment_to_upgradeStepTwoFragment);
    }
}
