package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments

import androidx.recyclerview.widget.ItemTouchHelper

/**
 * Swipe-right callback of the explorer list. It keeps the fragment, so that the response of the
 * delete started by a swipe can refresh the folder shown.
 *
 * @param fragment The explorer showing the list.
 */
abstract class SwipeDeleteItemTouchHelperCallback(val fragment: ExplorerFragment) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT)
