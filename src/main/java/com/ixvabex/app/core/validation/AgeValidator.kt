/*
 * Checks the user's age against today's date, taken from the device clock in its default time
 * zone.
 */
package com.ixvabex.app.core.validation

import java.time.LocalDate

object AgeValidator {
    private const val ADULT_AGE = 18L

    /**
     * True from the 18th birthday on (that day included); a date in the future is never adult.
     */
    fun isAdult(birthDate: LocalDate): Boolean =
        !birthDate.plusYears(ADULT_AGE).isAfter(LocalDate.now())
}
