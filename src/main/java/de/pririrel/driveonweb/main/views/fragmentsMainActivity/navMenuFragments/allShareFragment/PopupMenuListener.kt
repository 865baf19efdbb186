package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.allShareFragment

/**
 * A popup menu listener of the member list, as its success and failure callbacks reach it: the
 * screen and the share the menu was opened for.
 */
interface PopupMenuListener {
    val fragment: AllShareFolderGroupExpandedFragment
    val shareId: String
}
