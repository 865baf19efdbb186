/*
 * Creates the two navigation requests that start from the multi-element move folder chooser. One
 * goes to a progress screen and passes nothing; the other reopens the chooser with a folder id and
 * its parent id. getActionId supplies each request's graph action, and getArguments builds a fresh
 * Bundle for it. The self request writes exactly the "id" and "parentFolderID" keys that
 * ChooseFolderMoveMultiElementsFragmentArgs.fromBundle requires to be present and non-null. Its
 * constructor and setters refuse null, so that requirement holds for every instance.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.chooseFolder.mutliselect;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import de.pririrel.driveonweb.R;

public class ChooseFolderMoveMultiElementsFragmentDirections {

    /**
     * Each call returns a new request, but all of them compare equal and share one hash.
     */
    @NonNull
    public static ActionChooseFolderMoveMutliElementsFragmentToProgressFragment actionChooseFolderMoveMutliElementsFragmentToProgressFragment() {
        return new ActionChooseFolderMoveMutliElementsFragmentToProgressFragment();
    }

    /**
     * Hands both strings to the constructor, where a null throws IllegalArgumentException before
     * any request exists.
     */
    @NonNull
    public static ActionChooseFolderMoveMutliElementsFragmentSelf actionChooseFolderMoveMutliElementsFragmentSelf(
            @NonNull String id, @NonNull String parentFolderID) {
        return new ActionChooseFolderMoveMutliElementsFragmentSelf(id, parentFolderID);
    }

    /**
     * Has no fields, so the action id alone defines the request.
     */
    public static class ActionChooseFolderMoveMutliElementsFragmentToProgressFragment implements NavDirections {
        public ActionChooseFolderMoveMutliElementsFragmentToProgressFragment() {
        }

        @Override
        public int getActionId() {
            return R.id.action_chooseFolderMoveMutliElementsFragment_to_progressFragment;
        }

        @SuppressLint("ResourceType")
        @NonNull
        public Bundle getArguments() {
            // Empty Bundle: this action passes no arguments.
            Bundle result = new Bundle();
            return result;
        }

        /**
         * Any two instances are equal, because the class matches and getActionId is a constant.
         */
        public boolean equals(@Nullable Object object) {
            if (this == object) {
                return true;
            } else if (object != null && this.getClass() == object.getClass()) {
                ActionChooseFolderMoveMutliElementsFragmentToProgressFragment that = (ActionChooseFolderMoveMutliElementsFragmentToProgressFragment)object;
                return this.getActionId() == that.getActionId();
            } else {
                return false;
            }
        }

        /**
         * The result is always 31 + the action id, since there are no fields to mix.
         */
        public int hashCode() {
            int hashCode = 1;
            hashCode = 31 * hashCode + this.getActionId();
            return hashCode;
        }
    }

    /**
     * Request that reopens the chooser with a different folder; both strings must be non-null.
     */
    public static class ActionChooseFolderMoveMutliElementsFragmentSelf implements NavDirections {
        private String id;
        private String parentFolderID;

        public ActionChooseFolderMoveMutliElementsFragmentSelf(@NonNull String id, @NonNull String parentFolderID) {
            // The field is set before the check, but a throw means no instance escapes. id is
            // tested first, so with both null the message names id.
            this.id = id;
            if (this.id == null) {
                throw new IllegalArgumentException("Argument \"id\" is marked as non-null but was passed a null value.");
            } else {
                this.parentFolderID = parentFolderID;
                if (parentFolderID == null) {
                    throw new IllegalArgumentException("Argument \"parentFolderID\" is marked as non-null but was passed a null value.");
                }
            }
        }
        /**
         * Keeps the non-null rule and returns this for chaining; a rejected value leaves the
         * previous one.
         */
        @NonNull
        public ActionChooseFolderMoveMutliElementsFragmentSelf setId(@NonNull String id) {
            if (id == null) {
                throw new IllegalArgumentException("Argument \"id\" is marked as non-null but was passed a null value.");
            } else {
                this.id = id;
                return this;
            }
        }
        @NonNull
        public ActionChooseFolderMoveMutliElementsFragmentSelf setParentFolderID(@NonNull String parentFolderID) {
            if (parentFolderID == null) {
                throw new IllegalArgumentException("Argument \"parentFolderID\" is marked as non-null but was passed a null value.");
            } else {
                this.parentFolderID = parentFolderID;
                return this;
            }
        }

        @Override
        public int getActionId() {
            return R.id.action_chooseFolderMoveMutliElementsFragment_self;
        }

        @SuppressLint("ResourceType")
        @NonNull
        public Bundle getArguments() {
            // Builds a new Bundle per call with both keys, so edits to it do not affect this
            // request.
            Bundle result = new Bundle();
            result.putString("id", this.id);
            result.putString("parentFolderID", this.parentFolderID);
            return result;
        }

        /**
         * Same class only, then null-safe string comparison of id and parentFolderID, then the
         * action id.
         */
        public boolean equals(@Nullable Object object) {
            if (this == object) {
                return true;
            } else if (object != null && this.getClass() == object.getClass()) {
                ActionChooseFolderMoveMutliElementsFragmentSelf that = (ActionChooseFolderMoveMutliElementsFragmentSelf)object;
                if (this.id != null) {
                    if (!this.id.equals(that.id)) {
                        return false;
                    }
                } else if (that.id != null) {
                    return false;
                }

                if (this.parentFolderID != null) {
                    if (!this.parentFolderID.equals(that.parentFolderID)) {
                        return false;
                    }
                } else if (that.parentFolderID != null) {
                    return false;
                }

                return this.getActionId() == that.getActionId();
            } else {
                return false;
            }
        }

        /**
         * Mixes id, parentFolderID and the action id with multiplier 31. For "b" and "b" it gives
         * 4097 and then 31*4097 + actionId = 127007 + actionId.
         */
        public int hashCode() {
            int hashCode = 1;
            hashCode = 31 * hashCode + (this.id != null ? this.id.hashCode() : 0);
            hashCode = 31 * hashCode + (this.parentFolderID != null ? this.parentFolderID.hashCode() : 0);
            hashCode = 31 * hashCode + this.getActionId();
            return hashCode;
        }

    }
}
