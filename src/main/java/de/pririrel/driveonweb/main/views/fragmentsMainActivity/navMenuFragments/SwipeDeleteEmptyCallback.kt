package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments

/**
 * A callback function that does nothing.
 */
object SwipeDeleteEmptyCallback : () -> Unit {
    /**
     * Passing this fills a required () -> Unit parameter with no effect; being an object, one
     * instance is shared.
     */
    override operator fun invoke() {}
}
