/*
 * Calls AuthInputValidator directly, with no UI: each check returns null for valid input and a
 * message string for invalid input, and the tests pin both the accepted forms and the exact
 * messages.
 */
package com.velvinor.hotspot.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The field rules that sign-up and sign-in check before anything is sent. */
class AuthInputValidatorTest {

    @Test
    fun acceptsYemeniMobilesInLocalAndInternationalForm() {
        // Local, zero-prefixed and +967 forms pass, the last even with spaces and a dash inside.
        assertNull(AuthInputValidator.phoneError("771234567"))
        assertNull(AuthInputValidator.phoneError("0771234567"))
        assertNull(AuthInputValidator.phoneError("+967 77-1234567"))
        // Blank input gets its own message, separate from the invalid-number one.
        assertEquals("أدخل رقم الهاتف.", AuthInputValidator.phoneError("  "))
        // 76 is not a mobile prefix; a digit short is not a number.
        assertEquals("أدخل رقم يمني صحيح.", AuthInputValidator.phoneError("761234567"))
        assertEquals("أدخل رقم يمني صحيح.", AuthInputValidator.phoneError("77123456"))
    }

    @Test
    fun passwordNeedsEightCharactersAndAMatchingConfirmation() {
        assertEquals("يجب أن تكون كلمة المرور 8 أحرف على الأقل", AuthInputValidator.passwordError("1234567"))
        assertNull(AuthInputValidator.passwordError("12345678"))
        // When a confirmation is given, a mismatch is reported even though both passwords are long
        // enough.
        assertEquals("كلمتا المرور غير متطابقتين.", AuthInputValidator.passwordError("12345678", "12345679"))
        assertNull(AuthInputValidator.passwordError("12345678", "12345678"))
    }

    @Test
    fun otpIsSixDigits() {
        // Surrounding spaces are tolerated, but five digits, or a letter among six characters, are
        // not.
        assertNull(AuthInputValidator.otpError(" 123456 "))
        assertEquals("أدخل رمز تحقق من 6 أرقام.", AuthInputValidator.otpError("12345"))
        assertEquals("أدخل رمز تحقق من 6 أرقام.", AuthInputValidator.otpError("12345a"))
    }

    @Test
    fun nameMustBeAtLeastThreeRealParts() {
        // Extra spaces between and around the words are not counted as name parts, so this counts
        // as three parts.
        assertNull(AuthInputValidator.nameError("  علي   محمد الصبري "))
        assertEquals("اكتب اسمك الثلاثي على الأقل، مثل: محمد أحمد سالم.", AuthInputValidator.nameError("علي محمد"))
        // A digit, and a part made only of one repeated letter, each get their own message,
        // distinct from the too-short one.
        assertEquals("الاسم يكون حروف بس، بدون أرقام أو رموز.", AuthInputValidator.nameError("علي محمد 3"))
        assertEquals("اكتب اسمك الحقيقي.", AuthInputValidator.nameError("علي محمد ببب"))
    }
}
