/*
 * Client-side checks for the sign-in forms, run before any request is made. Screens show the
 * returned string, and they submit only when the result is null.
 */
package com.ixvabex.app.core.validation

/**
 * Each check returns the message to show, or null when the input may be sent. The rules are the
 * ones Supabase applies, so a request that passes here is not refused for its form.
 */
object AuthInputValidator {
    /**
     * Requires a top-level domain of at least two letters after the final dot. Spaces and quotes
     * are not accepted anywhere in the address.
     */
    private val emailPattern = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")

    // E.164: '+', a country code that does not start with 0, at most 15 digits in all.
    private val phonePattern = Regex("^\\+[1-9][0-9]{7,14}$")

    private val otpPattern = Regex("^[0-9]{6}$")

    // Supabase's default minimum password length.
    private const val MIN_PASSWORD_LENGTH = 6

    fun emailError(email: String): String? = when {
        email.isBlank() -> "Escribe tu correo electrónico."
        !emailPattern.matches(email) -> "Escribe un correo electrónico válido."
        else -> null
    }

    /**
     * Only emptiness is a separate case here. A password made of spaces is judged by its length,
     * unlike the blank checks for email and phone.
     */
    fun passwordError(password: String): String? = when {
        password.isEmpty() -> "Escribe tu contraseña."
        password.length < MIN_PASSWORD_LENGTH -> "La contraseña debe tener al menos $MIN_PASSWORD_LENGTH caracteres."
        else -> null
    }

    fun phoneError(phone: String): String? = when {
        phone.isBlank() -> "Escribe tu número de teléfono."
        // A number without the leading '+' fails here, even if its digits are right.
        !phonePattern.matches(phone) -> "Escribe tu número con el código de país, por ejemplo +18095551234."
        else -> null
    }

    /**
     * There is no blank case: empty input gets the same six-digit message.
     */
    fun otpError(otp: String): String? =
        if (otpPattern.matches(otp)) null else "El código debe tener 6 dígitos."
}
