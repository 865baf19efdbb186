package de.pririrel.driveonweb.main.views.fragmentsMainActivity.navMenuFragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Typed arguments of the explorer, read from its Bundle. Both are optional: without them the
 * explorer shows the root folder.
 */
public class ExplorerFragmentArgs {
    private String id;
    private String name;

    private ExplorerFragmentArgs() {
    }

    @NonNull
    public static ExplorerFragmentArgs fromBundle(@NonNull Bundle bundle) {
        ExplorerFragmentArgs result = new ExplorerFragmentArgs();
        bundle.setClassLoader(ExplorerFragmentArgs.class.getClassLoader());
        result.id = bundle.getString("id");
        result.name = bundle.getString("name");
        return result;
    }

    @Nullable
    public String getId() {
        return this.id;
    }

    @Nullable
    public String getName() {
        return this.name;
    }
}
