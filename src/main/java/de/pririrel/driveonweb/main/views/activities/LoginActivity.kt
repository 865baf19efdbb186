package de.pririrel.driveonweb.main.views.activities

import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.Navigation

import de.pririrel.driveonweb.R
import de.pririrel.driveonweb.main.views.fragmentsLoginActivity.LoginFragmentDirections
import de.pririrel.driveonweb.services.database.SharedPreferencesService
import de.pririrel.driveonweb.services.dow.operation_services.locale.LocaleManager

class LoginActivity : AppCompatActivity() {

    private lateinit var navController: NavController
    lateinit var context: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is the application context, not the activity, so it outlives this screen.
        context = applicationContext
        setContentView(R.layout.activity_login)

        // This must run after setContentView, because the nav host fragment is looked up in the
        // inflated layout.
        navController = Navigation.findNavController(this, R.id.nav_host_fragment)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // As in BaseActivity: the stored language is applied to the base context once it is attached.
        LocaleManager.setLocale(base, SharedPreferencesService.getLanguage())
    }

    /**
     * Navigate from the login fragment to the register now fragment
     */
    fun navigateToRegisterNowFragment() {
        navController.navigate(LoginFragmentDirections.actionLoginFragmentToRegisterNowFragment())
    }
}
