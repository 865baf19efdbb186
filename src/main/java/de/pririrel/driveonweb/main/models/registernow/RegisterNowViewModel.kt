/*
 * Declares a view model with no state or behaviour of its own.
 */
package de.pririrel.driveonweb.main.models.registernow

import androidx.lifecycle.ViewModel

class RegisterNowViewModel : ViewModel()
