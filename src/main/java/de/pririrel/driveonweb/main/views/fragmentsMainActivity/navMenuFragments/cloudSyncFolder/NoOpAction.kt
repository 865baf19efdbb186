/*
 * Does nothing when invoked; it is the dialog action for folder-menu rename failures.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.cloudSyncFolder

internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
