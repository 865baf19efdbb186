package de.pririrel.driveonweb.main.views.fragmentsMainActivity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import de.pririrel.driveonweb.R;

/**
 * Factory methods for the actions that lead from the multi-select screen to the folder choosers.
 * The selected items travel through the activity; the actions carry the folder to show and the
 * folder the items come from.
 */
public class MultiselectFragmentDirections {
    private MultiselectFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionMultiselectFragmentToChooseFolderCopyMultiElementsFragment(
            @NonNull String id, @NonNull String parentFolderID) {
        return new Action(R.id.action_multiselectFragment_to_chooseFolderCopyMultiElementsFragment, id, parentFolderID);
    }

    @NonNull
    public static NavDirections actionMultiselectFragmentToChooseFolderMoveMutliElementsFragment(
            @NonNull String id, @NonNull String parentFolderID) {
        return new Action(R.id.action_multiselectFragment_to_chooseFolderMoveMutliElementsFragment, id, parentFolderID);
    }

    /** An action id with the keys "id" and "parentFolderID" the choosers read. */
    private static class Action implements NavDirections {
        private final int actionId;
        private final String id;
        private final String parentFolderID;

        Action(int actionId, String id, String parentFolderID) {
            this.actionId = actionId;
            this.id = id;
            this.parentFolderID = parentFolderID;
        }

        @Override
        public int getActionId() {
            return this.actionId;
        }

        @NonNull
        @Override
        public Bundle getArguments() {
            Bundle bundle = new Bundle();
            bundle.putString("id", this.id);
            bundle.putString("parentFolderID", this.parentFolderID);
            return bundle;
        }
    }
}
