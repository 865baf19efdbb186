// Stand-in for the Braintree payment SDK (com.braintreepayments): billing is not rebuilt, so the real
// package is not used. Drop-in always answers unpaid: DropInActivity finishes with RESULT_CANCELED
// and no nonce. Only a test may set DropInActivity.testResult to make it answer with a payment.
// The objects dropin and models stand for the packages com.braintreepayments.api.dropin and
// com.braintreepayments.api.models, so that the whole stand-in is one file.
package com.braintreepayments.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.appcompat.app.AppCompatActivity

class BraintreeFragment private constructor() {
    companion object {
        @JvmStatic
        fun newInstance(activity: AppCompatActivity?, authorization: String?) = BraintreeFragment()
    }
}

class DropInActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val result = testResult
        if (result == null) setResult(RESULT_CANCELED)
        else setResult(RESULT_OK, Intent().putExtra(dropin.EXTRA_DROP_IN_RESULT, result))
        finish()
    }

    companion object {
        /** For tests only; nothing in the app sets it. */
        @JvmStatic
        var testResult: dropin.DropInResult? = null
    }
}

object dropin {
    const val EXTRA_DROP_IN_RESULT = "com.braintreepayments.api.dropin.EXTRA_DROP_IN_RESULT"

    class DropInRequest {
        fun requestThreeDSecureVerification(requested: Boolean) = this
        fun amount(amount: String?) = this
        fun clientToken(clientToken: String?) = this
        fun getIntent(context: Context?) = Intent(context, DropInActivity::class.java)
    }

    class DropInResult(val paymentMethodNonce: models.PaymentMethodNonce?) : Parcelable {
        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            val n = paymentMethodNonce
            dest.writeStringArray(
                if (n is models.PayPalAccountNonce) arrayOf(n.nonce, n.firstName, n.lastName, n.email, n.payerId)
                else n?.let { arrayOf(it.nonce) })
        }

        companion object CREATOR : Parcelable.Creator<DropInResult> {
            override fun createFromParcel(source: Parcel) = DropInResult(source.createStringArray()?.let {
                if (it.size == 5) models.PayPalAccountNonce(it[0], it[1], it[2], it[3], it[4]) else models.PaymentMethodNonce(it[0])
            })

            override fun newArray(size: Int) = arrayOfNulls<DropInResult>(size)
        }
    }
}

object models {
    open class PaymentMethodNonce(val nonce: String)

    class PayPalAccountNonce(nonce: String, val firstName: String, val lastName: String, val email: String, val payerId: String) :
        PaymentMethodNonce(nonce)
}
