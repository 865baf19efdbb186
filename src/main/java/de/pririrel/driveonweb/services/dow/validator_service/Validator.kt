package de.pririrel.driveonweb.services.dow.validator_service

/**
 * Diese Klasse handelt alle Textfelder, ob sie kompatibel sind.
 */
object Validator {

    /**
     * Diese Methode überprüft die Eingabe einer Textbox
     * und bestätigt nur, wenn sie nicht leer und nicht "null" ist
     * @param input : String
     * @return TRUE wenn nicht leer, sonst False
     */
    fun isInputValid(input : String) : Boolean {
        // Also rejects the literal text "null"; whitespace-only input passes.
        return (input != "null") && (input.isNotEmpty())
    }

    fun isEmailValid(email : String) : Boolean {
        val emailPattern = "^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,10}\$".toRegex()
        return emailPattern.matches(email)
    }
}
