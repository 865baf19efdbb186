/*
 * A shared singleton no-argument swipe action whose invoke does nothing.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment

object ItemSwipeEmptyAction: () -> Unit {
    override fun invoke() {}
}
