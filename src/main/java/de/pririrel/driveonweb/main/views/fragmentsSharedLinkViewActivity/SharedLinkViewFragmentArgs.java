package de.pririrel.driveonweb.main.views.fragmentsSharedLinkViewActivity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Typed arguments of the shared link view: the public folder to open, or none for the link of the launching intent.
 */
public class SharedLinkViewFragmentArgs {
    private String publicID;

    private SharedLinkViewFragmentArgs() {
    }

    @NonNull
    public static SharedLinkViewFragmentArgs fromBundle(@NonNull Bundle bundle) {
        SharedLinkViewFragmentArgs result = new SharedLinkViewFragmentArgs();
        bundle.setClassLoader(SharedLinkViewFragmentArgs.class.getClassLoader());
        result.publicID = bundle.getString("publicID");
        return result;
    }

    @Nullable
    public String getPublicID() {
        return this.publicID;
    }
}
