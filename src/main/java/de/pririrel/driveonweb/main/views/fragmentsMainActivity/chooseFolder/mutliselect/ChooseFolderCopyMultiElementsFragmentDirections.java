/*
 * Creates the two navigation requests that start from the multi-element copy folder chooser. One
 * goes to a progress screen with no arguments; the other goes back into the chooser itself,
 * carrying a folder id and its parent id. Each is a NavDirections whose getActionId names the
 * graph action and whose getArguments builds the Bundle for the destination. The self action
 * writes the "id" and "parentFolderID" keys that
 * ChooseFolderCopyMultiElementsFragmentArgs.fromBundle requires as non-null, and its constructor
 * and setters enforce that rule.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.chooseFolder.mutliselect;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import de.pririrel.driveonweb.R;

public class ChooseFolderCopyMultiElementsFragmentDirections {

    /**
     * Returns a new argument-free request each time; all such instances are equal to one another.
     */
    @NonNull
    public static ActionChooseFolderCopyMultiElementsFragmentToProgressFragment actionChooseFolderCopyMultiElementsFragmentToProgressFragment() {
        return new ActionChooseFolderCopyMultiElementsFragmentToProgressFragment();
    }

    /**
     * Delegates to the constructor, so a null id or parentFolderID throws IllegalArgumentException
     * here.
     */
    @NonNull
    public static ActionChooseFolderCopyMultiElementsFragmentSelf actionChooseFolderCopyMultiElementsFragmentSelf(
            @NonNull String id, @NonNull String parentFolderID) {
        return new ActionChooseFolderCopyMultiElementsFragmentSelf(id, parentFolderID);
    }

    /**
     * Carries no fields; only its class and action id identify it.
     */
    public static class ActionChooseFolderCopyMultiElementsFragmentToProgressFragment implements NavDirections {
        public ActionChooseFolderCopyMultiElementsFragmentToProgressFragment() {
        }

        @Override
        public int getActionId() {
            return R.id.action_chooseFolderCopyMultiElementsFragment_to_progressFragment;
        }

        @SuppressLint("ResourceType")
        @NonNull
        public Bundle getArguments() {
            // Returns an empty Bundle, because this action passes no arguments.
            Bundle result = new Bundle();
            return result;
        }

        /**
         * Any two instances are equal, since they share a class and getActionId returns a
         * constant.
         */
        public boolean equals(@Nullable Object object) {
            if (this == object) {
                return true;
            } else if (object != null && this.getClass() == object.getClass()) {
                ActionChooseFolderCopyMultiElementsFragmentToProgressFragment that = (ActionChooseFolderCopyMultiElementsFragmentToProgressFragment)object;
                return this.getActionId() == that.getActionId();
            } else {
                return false;
            }
        }

        /**
         * Always 31 + the action id, because there are no fields to mix in.
         */
        public int hashCode() {
            int hashCode = 1;
            hashCode = 31 * hashCode + this.getActionId();
            return hashCode;
        }
    }

    /**
     * Re-enters the chooser with new arguments; both strings are required.
     */
    public static class ActionChooseFolderCopyMultiElementsFragmentSelf implements NavDirections {
        private String id;
        private String parentFolderID;

        public ActionChooseFolderCopyMultiElementsFragmentSelf(@NonNull String id, @NonNull String parentFolderID) {
            // Assigns before checking, but a throw keeps the object from reaching the caller. id
            // is checked first, so with both null the message names id.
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
         * Keeps the non-null rule set by the constructor and returns this for chaining; a rejected
         * value leaves the old one.
         */
        @NonNull
        public ActionChooseFolderCopyMultiElementsFragmentSelf setId(@NonNull String id) {
            if (id == null) {
                throw new IllegalArgumentException("Argument \"id\" is marked as non-null but was passed a null value.");
            } else {
                this.id = id;
                return this;
            }
        }
        @NonNull
        public ActionChooseFolderCopyMultiElementsFragmentSelf setParentFolderID(
                @NonNull String parentFolderID) {
            if (parentFolderID == null) {
                throw new IllegalArgumentException("Argument \"parentFolderID\" is marked as non-null but was passed a null value.");
            } else {
                this.parentFolderID = parentFolderID;
                return this;
            }
        }

        @Override
        public int getActionId() {
            return R.id.action_chooseFolderCopyMultiElementsFragment_self;
        }

        @SuppressLint("ResourceType")
        @NonNull
        public Bundle getArguments() {
            // Fresh Bundle per call, holding the same two keys the chooser's argument class reads
            // and requires.
            Bundle result = new Bundle();
            result.putString("id", this.id);
            result.putString("parentFolderID", this.parentFolderID);
            return result;
        }

        /**
         * Exact-class, null-safe comparison of both strings, followed by the action id comparison.
         */
        public boolean equals(@Nullable Object object) {
            if (this == object) {
                return true;
            } else if (object != null && this.getClass() == object.getClass()) {
                ActionChooseFolderCopyMultiElementsFragmentSelf that = (ActionChooseFolderCopyMultiElementsFragmentSelf)object;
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
         * Same mixing as the argument class plus the action id. For id "a" and parentFolderID "a"
         * it ends at 31*4065 + actionId = 126015 + actionId.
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
