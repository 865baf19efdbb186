/*
 * Does nothing when invoked; it is the dialog action for nested-menu delete failures.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.cloudSyncFolder

internal object NoOpAction4 : () -> Unit {
    override fun invoke() {}
}
