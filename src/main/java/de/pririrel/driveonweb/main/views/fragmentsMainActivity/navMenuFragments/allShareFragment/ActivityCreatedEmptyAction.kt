/*
 * A shared singleton no-argument action whose invoke does nothing.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment

object ActivityCreatedEmptyAction: () -> Unit {
    override fun invoke() {}
}
