package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment

import org.json.JSONObject

/**
 * Moves cost handling to the UI thread; json may be null. Made once per price request: an answer
 * that a newer request has overtaken is dropped, so the prices are those of the selection on screen.
 */
class GetCostsLambda(val fragment: UpgradeStepOneFragment, val finished: () -> Unit): (JSONObject?) -> Unit  {
    private val request = ++fragment.costsRequests

    override fun invoke(json: JSONObject?) {
        fragment.requireActivity().runOnUiThread { if (request == fragment.costsRequests) GetCostsRunnable(this, json).run() }
    }
}
