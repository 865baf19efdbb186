/*
 * A shared callback object whose invoke does nothing when called.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment

internal object AllShareFolderGroupExpandedPopupMenu3Dismiss : Function0<Unit> {
    override fun invoke() {
    }
}
