/*
 * Does nothing when invoked; it is the dialog action for folder-menu delete failures.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.cloudSyncFolder

internal object NoOpAction2 : () -> Unit {
    override fun invoke() {}
}
