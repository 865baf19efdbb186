/*
 * Builds the two navigation requests that leave the single-item move folder chooser. One reopens
 * the chooser itself with five required strings; the other goes to the main screen with two
 * optional strings. Each static factory only calls the matching constructor. The returned
 * NavDirections can be adjusted through chained setters and then passed to a NavController, which
 * reads getActionId for the graph action and getArguments for the destination's Bundle. equals and
 * hashCode cover every argument plus the action id, so two requests holding the same values
 * compare equal.
 */
package de.pririrel.driveonweb.main.views.fragmentsMainActivity.chooseFolder;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import de.pririrel.driveonweb.R;

/**
 * Holds only static factories and the two request types; it is never instantiated or given state
 * of its own.
 */
public class ChooseFolderMoveFragmentDirections {

    /**
     * Passes all five values straight to the constructor, so a null in any of them fails there
     * with IllegalArgumentException. The checks run in the order id, name, parentFolderID,
     * navigateToID, type.
     */
    @NonNull
    public static ActionChooseFolderMoveFragmentSelf actionChooseFolderMoveFragmentSelf(
            @NonNull String id, @NonNull String name, @NonNull String parentFolderID,
            @NonNull String navigateToID, @NonNull String type) {
        return new ActionChooseFolderMoveFragmentSelf(id, name, parentFolderID, navigateToID, type);
    }

    /**
     * Both values may be null. Nothing is checked, and a null is later written into the Bundle as
     * a null entry under its key.
     */
    @NonNull
    public static ActionChooseFolderMoveFragmentToMainFragment actionChooseFolderMoveFragmentToMainFragment(
            @Nullable String id, @Nullable String name) {
        return new ActionChooseFolderMoveFragmentToMainFragment(id, name);
    }

    /**
     * Request to navigate along the self action, carrying all five strings. The constructor
     * rejects null and every setter keeps that rule, so any instance a caller holds has five
     * non-null values.
     */
    public static class ActionChooseFolderMoveFragmentSelf implements NavDirections {
        /**
         * Argument values, each written to the Bundle under a key spelled exactly like the field
         * name.
         */
        private String id;
        private String name;
        private String parentFolderID;
        private String navigateToID;
        private String type;

        public ActionChooseFolderMoveFragmentSelf(@NonNull String id, @NonNull String name,
                                                  @NonNull String parentFolderID, @NonNull String navigateToID, @NonNull String type) {
            // The field is assigned before its null check, but a throw aborts construction, so no
            // instance with a null argument reaches the caller. Because checks run in parameter
            // order, passing both id and name as null gives a message that names id.
            this.id = id;
            if (id == null) {
                throw new IllegalArgumentException("Argument \"id\" is marked as non-null but was passed a null value.");
            }
            this.name = name;
            if (name == null) {
                throw new IllegalArgumentException("Argument \"name\" is marked as non-null but was passed a null value.");
            }
            this.parentFolderID = parentFolderID;
            if (parentFolderID == null) {
                throw new IllegalArgumentException("Argument \"parentFolderID\" is marked as non-null but was passed a null value.");
            }
            this.navigateToID = navigateToID;
            if (navigateToID == null) {
                throw new IllegalArgumentException("Argument \"navigateToID\" is marked as non-null but was passed a null value.");
            }
            this.type = type;
            if (type == null) {
                throw new IllegalArgumentException("Argument \"type\" is marked as non-null but was passed a null value.");
            }
        }

        /**
         * Rejects null the same way the constructor does and returns this so calls can be chained,
         * e.g. factory(...).setName("x").setType("y"). A failed call leaves the previous value in
         * place.
         */
        @NonNull
        public ActionChooseFolderMoveFragmentSelf setId(@NonNull String id) {
            if (id == null) {
                throw new IllegalArgumentException("Argument \"id\" is marked as non-null but was passed a null value.");
            } else {
                this.id = id;
                return this;
            }
        }

        @NonNull
        public ActionChooseFolderMoveFragmentSelf setName(@NonNull String name) {
            if (name == null) {
                throw new IllegalArgumentException("Argument \"name\" is marked as non-null but was passed a null value.");
            } else {
                this.name = name;
                return this;
            }
        }

        @NonNull
        public ActionChooseFolderMoveFragmentSelf setParentFolderID(@NonNull String parentFolderID) {
            if (parentFolderID == null) {
                throw new IllegalArgumentException("Argument \"parentFolderID\" is marked as non-null but was passed a null value.");
            } else {
                this.parentFolderID = parentFolderID;
                return this;
            }
        }

        @NonNull
        public ActionChooseFolderMoveFragmentSelf setNavigateToID(@NonNull String navigateToID) {
            if (navigateToID == null) {
                throw new IllegalArgumentException("Argument \"navigateToID\" is marked as non-null but was passed a null value.");
            } else {
                this.navigateToID = navigateToID;
                return this;
            }
        }

        @NonNull
        public ActionChooseFolderMoveFragmentSelf setType(@NonNull String type) {
            if (type == null) {
                throw new IllegalArgumentException("Argument \"type\" is marked as non-null but was passed a null value.");
            } else {
                this.type = type;
                return this;
            }
        }

        /**
         * Resource id of the self action in the navigation graph; it is also folded into equals
         * and hashCode.
         */
        @Override
        public int getActionId() {
            return R.id.action_chooseFolderMoveFragment_self;
        }

        @SuppressLint("LongLogTag")
        @NonNull
        public Bundle getArguments() {
            // A fresh Bundle is built on every call, so changes to a returned Bundle do not reach
            // this object or later calls. The five keys must match what the receiving fragment's
            // argument parser looks up.
            Bundle bundle = new Bundle();
            bundle.putString("id", this.id);
            bundle.putString("name", this.name);
            bundle.putString("parentFolderID", this.parentFolderID);
            bundle.putString("navigateToID", this.navigateToID);
            bundle.putString("type", this.type);
            return bundle;
        }

        /**
         * Equal only to an object of exactly the same runtime class, so subclasses never compare
         * equal. Each of the five strings is compared null-safely with String.equals. The closing
         * action-id check holds for any two instances of this class, since getActionId returns a
         * constant.
         */
        public boolean equals(@Nullable Object object) {
            if (this == object) {
                return true;
            } else if (object != null && this.getClass() == object.getClass()) {
                ActionChooseFolderMoveFragmentSelf that = (ActionChooseFolderMoveFragmentSelf) object;
                if (this.id != null) {
                    if (!this.id.equals(that.id)) {
                        return false;
                    }
                } else if (that.id != null) {
                    return false;
                }

                if (this.name != null) {
                    if (!this.name.equals(that.name)) {
                        return false;
                    }
                } else if (that.name != null) {
                    return false;
                }

                if (this.parentFolderID != null) {
                    if (!this.parentFolderID.equals(that.parentFolderID)) {
                        return false;
                    }
                } else if (that.parentFolderID != null) {
                    return false;
                }

                if (this.navigateToID != null) {
                    if (!this.navigateToID.equals(that.navigateToID)) {
                        return false;
                    }
                } else if (that.navigateToID != null) {
                    return false;
                }

                if (this.type != null) {
                    if (!this.type.equals(that.type)) {
                        return false;
                    }
                } else if (that.type != null) {
                    return false;
                }

                return this.getActionId() == that.getActionId();
            } else {
                return false;
            }
        }

        /**
         * Mixes the fields in the same order as equals, starting at 1 with multiplier 31, so equal
         * objects hash equally; int overflow wraps silently. With all five strings "a" (hash 97)
         * the steps are 128, 4065, 126112, 3909569, 121196736. The last multiply overflows to
         * -537868480, and the action id is then added.
         */
        public int hashCode() {
            int hashCode = 1;
            hashCode = 31 * hashCode + (this.id != null ? this.id.hashCode() : 0);
            hashCode = 31 * hashCode + (this.name != null ? this.name.hashCode() : 0);
            hashCode = 31 * hashCode + (this.parentFolderID != null ? this.parentFolderID.hashCode() : 0);
            hashCode = 31 * hashCode + (this.navigateToID != null ? this.navigateToID.hashCode() : 0);
            hashCode = 31 * hashCode + (this.type != null ? this.type.hashCode() : 0);
            hashCode = 31 * hashCode + this.getActionId();
            return hashCode;
        }
    }

    /**
     * Request for the action to the main screen. Unlike the self action, both arguments are
     * optional and null is accepted everywhere.
     */
    public static class ActionChooseFolderMoveFragmentToMainFragment implements NavDirections {
        private String id;
        private String name;

        public ActionChooseFolderMoveFragmentToMainFragment(@Nullable String id, @Nullable String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Accepts null and returns this for chaining; this class validates nothing.
         */
        @NonNull
        public ActionChooseFolderMoveFragmentToMainFragment setId(@Nullable String id) {
            this.id = id;
            return this;
        }
        @NonNull
        public ActionChooseFolderMoveFragmentToMainFragment setName(@Nullable String name) {
            this.name = name;
            return this;
        }
        /**
         * Graph action id of the move to the main screen; equals compares it.
         */
        @Override
        public int getActionId() {
            return R.id.action_chooseFolderMoveFragment_to_mainFragment;
        }

        @NonNull
        public Bundle getArguments() {
            // Both keys are always put, even when a value is null, so the receiver finds each key
            // present with a null value rather than missing.
            Bundle bundle = new Bundle();
            bundle.putString("id", this.id);
            bundle.putString("name", this.name);
            return bundle;
        }

        /**
         * Same scheme as the self action: exact class match, null-safe comparison of id and name,
         * then the action id. Here the null branches matter, because both fields may be null; two
         * instances with id null and name "x" are equal.
         */
        public boolean equals(@Nullable Object object) {
            if (this == object) {
                return true;
            } else if (object != null && this.getClass() == object.getClass()) {
                ActionChooseFolderMoveFragmentToMainFragment that = (ActionChooseFolderMoveFragmentToMainFragment)object;
                if (this.id != null) {
                    if (!this.id.equals(that.id)) {
                        return false;
                    }
                } else if (that.id != null) {
                    return false;
                }

                if (this.name != null) {
                    if (!this.name.equals(that.name)) {
                        return false;
                    }
                } else if (that.name != null) {
                    return false;
                }

                return this.getActionId() == that.getActionId();
            } else {
                return false;
            }
        }

        /**
         * With id and name both null the steps are 31 and 961, then 31*961 + actionId = 29791 +
         * actionId. Every empty request therefore shares one hash.
         */
        public int hashCode() {
            int hashCode = 1;
            hashCode = 31 * hashCode + (this.id != null ? this.id.hashCode() : 0);
            hashCode = 31 * hashCode + (this.name != null ? this.name.hashCode() : 0);
            hashCode = 31 * hashCode + this.getActionId();
            return hashCode;
        }
    }
}
