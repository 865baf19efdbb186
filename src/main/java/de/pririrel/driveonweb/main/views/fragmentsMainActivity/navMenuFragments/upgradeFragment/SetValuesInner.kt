package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment

/**
 * The restoring step of a SetValuesCountryCallback, the owner of the cost actions that run once
 * the storage spinner holds its values. owner.owner is the step-one fragment.
 */
internal class SetValuesInner(val owner: SetValuesCountryCallback)
