/*
 * Holds the two required string arguments of the multi-element copy folder chooser and converts
 * them to and from a Bundle. fromBundle reads the arguments that arrive with the fragment and
 * fails fast if a key is missing or maps to null; toBundle writes the same two keys back. The
 * nested Builder creates or edits values without a Bundle and copies them into a new object on
 * build. The outer class has no setters, so an instance never changes after it is created.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.chooseFolder.mutliselect;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ChooseFolderCopyMultiElementsFragmentArgs {
    private String id;
    private String parentFolderID;
    /**
     * Private, so instances come only from fromBundle or Builder.build.
     */
    private ChooseFolderCopyMultiElementsFragmentArgs() {
    }

    /**
     * Reads id first, then parentFolderID. A missing key and a key mapped to null both raise
     * IllegalArgumentException, each with its own message, and the first failure stops the read.
     */
    @NonNull
    public static ChooseFolderCopyMultiElementsFragmentArgs fromBundle(@NonNull Bundle bundle) {
        ChooseFolderCopyMultiElementsFragmentArgs result = new ChooseFolderCopyMultiElementsFragmentArgs();
        // Sets the class loader the Bundle uses to unparcel its contents, before any get call can
        // trigger that.
        bundle.setClassLoader(ChooseFolderCopyMultiElementsFragmentArgs.class.getClassLoader());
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
     * Non-null for objects made by fromBundle or by the String-based Builder constructor. Through
     * the copy constructor, a built object holds whatever its source held.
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
     * Writes exactly the keys fromBundle requires, so fromBundle(args.toBundle()) yields an object
     * equal to args.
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
     * Value equality over the two strings, requiring the exact same class. Unlike the navigation
     * actions, there is no action id to compare.
     */
    @SuppressLint("ResourceType")
    public boolean equals(@Nullable Object object) {
        if (this == object) {
            return true;
        } else if (object != null && this.getClass() == object.getClass()) {
            ChooseFolderCopyMultiElementsFragmentArgs that = (ChooseFolderCopyMultiElementsFragmentArgs)object;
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
     * Example: id "a" and parentFolderID "a", each hashing to 97, give 31*1+97 = 128, then
     * 31*128+97 = 4065.
     */
    @SuppressLint("ResourceType")
    public int hashCode() {
        int hashCode = 1;
        hashCode = 31 * hashCode + (this.id != null ? this.id.hashCode() : 0);
        hashCode = 31 * hashCode + (this.parentFolderID != null ? this.parentFolderID.hashCode() : 0);

        return hashCode;
    }

    /**
     * Mutable staging area for arguments. build copies the current values into a fresh instance,
     * so later setter calls do not affect objects already built.
     */
    public static class Builder {
        private String id;
        private String parentFolderID;
        /**
         * Copies both values without checks, carrying over exactly what the source object held.
         */
        public Builder(@NonNull ChooseFolderCopyMultiElementsFragmentArgs original) {
            this.id = original.id;
            this.parentFolderID = original.parentFolderID;
        }

        /**
         * Checks id before parentFolderID, so when both are null the message names id.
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

        @NonNull
        public ChooseFolderCopyMultiElementsFragmentArgs build() {
            ChooseFolderCopyMultiElementsFragmentArgs result = new ChooseFolderCopyMultiElementsFragmentArgs();
            result.id = this.id;
            result.parentFolderID = this.parentFolderID;
            return result;
        }
        /**
         * Rejects null and returns this for chaining; on failure the old value stays.
         */
        @NonNull
        public Builder setId(@NonNull String id) {
            if (id == null) {
                throw new IllegalArgumentException("Argument \"id\" is marked as non-null but was passed a null value.");
            } else {
                this.id = id;
                return this;
            }
        }
        /**
         * Same null rule and chaining as setId, applied to the parent folder id.
         */
        @NonNull
        public Builder setParentFolderID(@NonNull String parentFolderID) {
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
