/*
 * Callback passed with a business cost request from the watcher, redrawing the cost table through
 * the watcher's fragment.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment

internal class RefreshTableAfterBusinessCost(
    private val owner: NumberUserTextWatcher
) : Function0<kotlin.Unit> {

    override fun invoke() {
        owner.fragment.setTableValues()
    }

}
