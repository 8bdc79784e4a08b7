/*
 * Pins the input rules of AuthInputValidator and AgeValidator at their boundaries: valid and
 * invalid email, a 6-character password, E.164 phones up to 15 digits, 6-digit codes, and the 18th
 * birthday. Only whether an error is returned is checked, not its text.
 */
package com.ixvabex.app.core.validation

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class InputValidatorsTest {

    // Email
    @Test
    fun emailValidHasNoError() = assertNull(AuthInputValidator.emailError("ana@ixvabex.do"))

    @Test
    fun emailWithoutDomainIsRejected() = assertNotNull(AuthInputValidator.emailError("ana@"))

    @Test
    fun blankEmailIsRejected() = assertNotNull(AuthInputValidator.emailError("   "))

    // Password: Supabase's minimum is 6 characters
    @Test
    fun passwordOfSixCharactersIsAccepted() = assertNull(AuthInputValidator.passwordError("abc123"))

    @Test
    fun passwordOfFiveCharactersIsRejected() = assertNotNull(AuthInputValidator.passwordError("abc12"))

    @Test
    fun emptyPasswordIsRejected() = assertNotNull(AuthInputValidator.passwordError(""))

    // Phone: E.164, as AuthViewModel.updatePhone leaves it
    @Test
    fun e164PhoneIsAccepted() = assertNull(AuthInputValidator.phoneError("+18095551234"))

    @Test
    fun phoneWithoutCountryCodeIsRejected() = assertNotNull(AuthInputValidator.phoneError("8095551234"))

    /**
     * Sixteen digits after the plus sign, one over the E.164 limit.
     */
    @Test
    fun phoneLongerThanFifteenDigitsIsRejected() =
        assertNotNull(AuthInputValidator.phoneError("+1809555123456789"))

    // OTP: exactly six digits
    @Test
    fun sixDigitCodeIsAccepted() = assertNull(AuthInputValidator.otpError("123456"))

    @Test
    fun codeWithLettersIsRejected() = assertNotNull(AuthInputValidator.otpError("12a456"))

    @Test
    fun fiveDigitCodeIsRejected() {
        assertNotNull(AuthInputValidator.otpError("12345"))
        // Empty input and seven digits give the same error as each other, so length is checked
        // without a separate message for empty input.
        assertEquals(AuthInputValidator.otpError(""), AuthInputValidator.otpError("1234567"))
    }

    // Age
    @Test
    fun eighteenthBirthdayTodayIsAdult() = assertTrue(AgeValidator.isAdult(LocalDate.now().minusYears(18)))

    @Test
    fun oneDayShortOfEighteenIsNotAdult() =
        assertFalse(AgeValidator.isAdult(LocalDate.now().minusYears(18).plusDays(1)))

    @Test
    fun futureBirthDateIsNotAdult() = assertFalse(AgeValidator.isAdult(LocalDate.now().plusDays(1)))
}
