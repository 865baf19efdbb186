package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment

import org.json.JSONObject

/**
 * Moves cost handling to the UI thread; json may be null.
 */
class GetCostsLambda(val fragment: UpgradeStepOneFragment, val finished: () -> Unit): (JSONObject?) -> Unit  {

    override fun invoke(json: JSONObject?) {
        fragment.requireActivity().runOnUiThread(GetCostsRunnable(this, json))
    }
}
