/*
 * A shared callback that does nothing, for calls that need no follow-up.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment

object PopupMenuNoop : () -> Unit {
    override fun invoke() {  }
}
