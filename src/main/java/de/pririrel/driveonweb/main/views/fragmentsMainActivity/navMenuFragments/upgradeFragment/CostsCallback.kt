/*
 * Takes a message string and posts a CostsToastRunnable to the fragment's activity UI thread,
 * which shows the message and then runs finished.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment

class CostsCallback(
    private val fragment: UpgradeStepOneFragment,
    val finished: () -> Unit
) : (String) -> Unit {
    override fun invoke(message: String) {
        fragment.activity!!.runOnUiThread(
            CostsToastRunnable(this, message)
        )
    }

}
