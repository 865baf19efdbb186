/*
 * Declares an empty abstract Fragment subclass that other fragments can extend for a common type.
 */
package de.pririrel.driveonweb.main.models

import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment()
