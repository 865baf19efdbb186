/*
 * Does nothing when invoked; it is the dialog action for nested-menu rename failures.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.cloudSyncFolder

internal object NoOpAction3 : () -> Unit {
    override fun invoke() {}
}
