/*
 * Exercises AuthService and PaymentService against the server that StubServer runs. Each callback
 * writes its result into a local variable, and the assertions read those variables once
 * AppRunner.waitFor reports that the callbacks have filled them.
 */
package de.pririrel.driveonweb

import de.pririrel.driveonweb.services.dow.operation_services.login_register.AuthService
import de.pririrel.driveonweb.services.dow.operation_services.upgradeService.PaymentService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

/** The app's own service classes against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ServerTest {
    @Test
    fun passwordGrantAnswersTokensAndRefusesAWrongPassword() {
        StubServer.ensureStarted()
        var token: JSONObject? = null
        var refused: String? = null
        // Both logins are sent before the wait, so their callbacks can arrive in either order;
        // each one sets only its own variable, and the wait needs both.
        AuthService.loginUser("demo@example.com", "Demo12345!", { token = it }, { })
        AuthService.loginUser("demo", "wrong-password", { }, { refused = it })
        assertTrue(AppRunner.waitFor { token != null && refused != null })
        assertNotNull(token!!.getString("access_token"))
        assertNotNull(token!!.getString("refresh_token"))
    }

    @Test
    fun paymentAnswersUnpaid() {
        AppRunner.logIn()
        var paid = false
        var error: String? = null
        PaymentService.sendPayments(JSONObject().put("nonce", "fake-nonce"), { paid = true }, { error = it })
        assertTrue(AppRunner.waitFor { paid || error != null })
        // The wait ends on either callback, so a success here would set paid and fail this check;
        // only the error callback lets the test pass.
        assertEquals(false, paid)
    }
}
