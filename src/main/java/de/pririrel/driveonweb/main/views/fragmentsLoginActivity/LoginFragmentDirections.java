package de.pririrel.driveonweb.main.views.fragmentsLoginActivity;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import de.pririrel.driveonweb.R;

/**
 * Factory method for the action that leads from LoginFragment to RegisterNowFragment. The action carries no arguments.
 */
public class LoginFragmentDirections {
    private LoginFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionLoginFragmentToRegisterNowFragment() {
        return new ActionOnlyNavDirections(R.id.action_loginFragment_to_registerNowFragment);
    }
}
