/*
 * Validates sign-up form input: each function returns an Arabic error message for the first rule
 * the input breaks, or null when it passes. Checks run in a fixed order, so input that breaks
 * several rules reports only the earliest one. phoneError uses normalizePhoneInput before
 * matching.
 */
package com.velvinor.hotspot.auth

object AuthInputValidator {
    fun nameError(name: String): String? {
        // Collapses whitespace runs, so " a   b c " becomes "a b c" and the split below yields
        // clean parts.
        val clean = name.trim().replace(Regex("\\s+"), " ")
        if (clean.isEmpty()) return "الاسم مطلوب."

        val allowedNameCharacters = clean.all { character ->
            character.isLetter() || character == ' ' || character.category == CharCategory.NON_SPACING_MARK
        }
        if (!allowedNameCharacters) return "الاسم يكون حروف بس، بدون أرقام أو رموز."

        val parts = clean.split(' ')
        if (parts.size < 3) return "اكتب اسمك الثلاثي على الأقل، مثل: محمد أحمد سالم."

        if (parts.any { it.length < 2 }) {
            return "اكتب كل جزء من اسمك كامل."
        }

        val obviouslyFake = parts.any { part ->
            part.toSet().size == 1 && part.length > 2
        }
        if (obviouslyFake) return "اكتب اسمك الحقيقي."

        if (clean.length > 60) return "الاسم طويل جداً."

        return null
    }

    fun networkNameError(name: String): String? {
        val clean = name.trim()
        if (clean.isEmpty()) return "اسم الشبكة مطلوب."

        // Only letters count, so "ab12" fails with 2 letters despite 4 characters.
        val visibleLetters = clean.count { it.isLetter() }
        if (visibleLetters < 3) {
            return "اكتب اسم الشبكة كامل (3 حروف على الأقل)."
        }
        if (clean.length > 40) return "اسم الشبكة طويل جداً."

        return null
    }

    fun normalizePhoneInput(value: String): String {
        return value
            .trim()
            .replace(" ", "")
            .replace("-", "")
            .removePrefix("+")
    }

    fun phoneError(value: String): String? {
        val phone = normalizePhoneInput(value)
        // Both "0712345678" and "712345678" match, since the leading 0 is optional.
        val localMobilePattern = Regex("^0?7[01378][0-9]{7}$")
        val internationalMobilePattern = Regex("^9677[01378][0-9]{7}$")
        return when {
            phone.isBlank() -> "أدخل رقم الهاتف."
            !localMobilePattern.matches(phone) && !internationalMobilePattern.matches(phone) -> "أدخل رقم يمني صحيح."
            else -> null
        }
    }

    fun passwordError(password: String, confirmation: String? = null): String? {
        return when {
            password.length < 8 -> "يجب أن تكون كلمة المرور 8 أحرف على الأقل"
            // The confirmation is compared only when one is given.
            confirmation != null && password != confirmation -> "كلمتا المرور غير متطابقتين."
            else -> null
        }
    }

    fun otpError(value: String): String? {
        // Input is trimmed first, so " 123456 " passes.
        return if (Regex("^[0-9]{6}$").matches(value.trim())) null else "أدخل رمز تحقق من 6 أرقام."
    }
}
