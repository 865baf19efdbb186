/*
 * Takes account JSON and runs a GetAccountInfoRunnable on the activity's UI thread. That runnable
 * reads fragment and complete from this object.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment

import org.json.JSONObject

class GetAccountInfoLambda(val fragment: UpgradeStepOneFragment, val complete: (country: String) -> Unit): (JSONObject) -> Unit {

    override fun invoke(json: JSONObject) {
        fragment.requireActivity().runOnUiThread(GetAccountInfoRunnable(this, json))
    }
}
