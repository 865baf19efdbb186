/*
 * Reads the selected business storage size and, once a country is set, asks the fragment reached
 * through owner.owner.owner for business costs, which then runs a BusinessRefreshAction.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment

import android.widget.Spinner
import de.pririrel.driveonweb.R
import kotlin.jvm.internal.Ref

internal class BusinessCostsAction(
    val owner: SetValuesInner,
    private val country: Ref.ObjectRef<String>
) : Function0<kotlin.Unit> {

    override fun invoke() {
        val storageSize = owner.owner.owner.activity!!.findViewById<Spinner>(R.id.storageSpinnerBusiness).selectedItem
        // The request is skipped while the country is empty or no storage item is selected.
        if (country.element != "" && storageSize != null) {
            owner.owner.owner.checkAndGetCostsBusiness(storageSize.toString(), owner.owner.owner.upgradeData, country.element, BusinessRefreshAction(this))
        }
    }

}
