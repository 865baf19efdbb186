/*
 * Holds the two required string arguments of the multi-element move folder chooser and converts
 * them to and from a Bundle. fromBundle turns the fragment's incoming Bundle into an instance,
 * rejecting a missing or null "id" or "parentFolderID"; toBundle writes those two keys back. The
 * nested Builder gathers values either from an existing instance or from two checked strings, and
 * build copies them into a new object. The outer class has no setters, so an instance stays
 * unchanged after creation.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.chooseFolder.mutliselect;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ChooseFolderMoveMultiElementsFragmentArgs {
    private String id;
    private String parentFolderID;
    /**
     * Private, so the only ways to get an instance are fromBundle and Builder.build.
     */
    private ChooseFolderMoveMultiElementsFragmentArgs() {
    }

    /**
     * Validates id and then parentFolderID. For each, an absent key and a key present with a null
     * value are separate IllegalArgumentException cases, and reading stops at the first one.
     */
    @NonNull
    public static ChooseFolderMoveMultiElementsFragmentArgs fromBundle(@NonNull Bundle bundle) {
        ChooseFolderMoveMultiElementsFragmentArgs result = new ChooseFolderMoveMultiElementsFragmentArgs();
        // Sets the loader the Bundle uses to unparcel its contents, before the first read can
        // trigger that.
        bundle.setClassLoader(ChooseFolderMoveMultiElementsFragmentArgs.class.getClassLoader());
        if (bundle.containsKey("id")) {
            result.id = bundle.getString("id");
            if (result.id == null) {
                throw new IllegalArgumentException("Argument \"id\" is marked as non-null but was passed a null value.");
            }
        } else {
            throw new IllegalArgumentException("Required argument \"id\" is missing and does not have an android:defaultValue");
        }
        if (bundle.containsKey("parentFolderID")) {
            result.parentFolderID = bundle.getString("parentFolderID");
            if (result.parentFolderID == null) {
                throw new IllegalArgumentException("Argument \"parentFolderID\" is marked as non-null but was passed a null value.");
            }
        } else {
            throw new IllegalArgumentException("Required argument \"parentFolderID\" is missing and does not have an android:defaultValue");
        }
        return result;
    }

    /**
     * Returns the value read or built. It is non-null unless the Builder copy constructor carried
     * a null over from its source.
     */
    @SuppressLint("ResourceType")
    @Nullable
    public String getId() {
        return this.id;
    }

    @Nullable
    public String getParentFolderID() {
        return this.parentFolderID;
    }

    /**
     * Puts the same two keys fromBundle reads, so a round trip through toBundle and fromBundle
     * gives an equal object.
     */
    @SuppressLint("ResourceType")
    @NonNull
    public Bundle toBundle() {
        Bundle result = new Bundle();
        result.putString("id", this.id);
        result.putString("parentFolderID", this.parentFolderID);
        return result;
    }
    /**
     * Requires the exact same class, then compares both strings null-safely; no action id takes
     * part here.
     */
    @SuppressLint("ResourceType")
    public boolean equals(@Nullable Object object) {
        if (this == object) {
            return true;
        } else if (object != null && this.getClass() == object.getClass()) {
            ChooseFolderMoveMultiElementsFragmentArgs that = (ChooseFolderMoveMultiElementsFragmentArgs)object;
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

            return true;
        } else {
            return false;
        }
    }

    /**
     * Standard 31-based mix over the two strings. With both equal to "b" (hash 98): 31+98 = 129,
     * then 31*129+98 = 4097.
     */
    @SuppressLint("ResourceType")
    public int hashCode() {
        int hashCode = 1;
        hashCode = 31 * hashCode + (this.id != null ? this.id.hashCode() : 0);
        hashCode = 31 * hashCode + (this.parentFolderID != null ? this.parentFolderID.hashCode() : 0);

        return hashCode;
    }

    /**
     * Editable copy of the arguments; every build call returns a new, independent instance.
     */
    public static class Builder {
        private String id;
        private String parentFolderID;
        /**
         * Copies both fields as they are, without null checks.
         */
        public Builder(@NonNull ChooseFolderMoveMultiElementsFragmentArgs original) {
            this.id = original.id;
            this.parentFolderID = original.parentFolderID;
        }

        /**
         * Checks id first; when both are null only the id message is reported.
         */
        public Builder(@NonNull String id, @NonNull String parentFolderID) {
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
         * Each call creates a new object, so building twice yields two distinct but equal
         * instances.
         */
        @NonNull
        public ChooseFolderMoveMultiElementsFragmentArgs build() {
            ChooseFolderMoveMultiElementsFragmentArgs result = new ChooseFolderMoveMultiElementsFragmentArgs();
            result.id = this.id;
            result.parentFolderID = this.parentFolderID;
            return result;
        }
        /**
         * Rejects null and returns this so setters can be chained; a rejected value leaves the old
         * one.
         */
        @NonNull
        public ChooseFolderMoveMultiElementsFragmentArgs.Builder setId(@NonNull String id) {
            if (id == null) {
                throw new IllegalArgumentException("Argument \"id\" is marked as non-null but was passed a null value.");
            } else {
                this.id = id;
                return this;
            }
        }
        /**
         * Same null rule and chaining as setId, for the parent folder id.
         */
        @NonNull
        public ChooseFolderMoveMultiElementsFragmentArgs.Builder setParentFolderID(@NonNull String parentFolderID) {
            if (parentFolderID == null) {
                throw new IllegalArgumentException("Argument \"parentFolderID\" is marked as non-null but was passed a null value.");
            } else {
                this.parentFolderID = parentFolderID;
                return this;
            }
        }

        @SuppressLint("ResourceType")
        @Nullable
        public String getId() {
            return this.id;
        }

        @Nullable
        public String getParentFolderID() {
            return this.parentFolderID;
        }
    }
}
