/*
 * Writes the sixth of eight string arguments into a shared Ref, so any caller holding the same Ref
 * can read it after the call.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments.upgradeFragment

import kotlin.jvm.internal.Ref

// Keeps only the maximum quota of the account details.
internal class StorageSizeCapture(
    private val currentStorageSize: Ref.ObjectRef<String>
) : Function8<String, String, String, String, String, String, String, String, Unit> {

    override fun invoke(
        p1: String,
        p2: String,
        p3: String,
        p4: String,
        p5: String,
        maxquota: String,
        p7: String,
        p8: String) {

        // Each call overwrites the earlier value, and the other seven arguments are ignored.
        currentStorageSize.element = maxquota

    }
}
