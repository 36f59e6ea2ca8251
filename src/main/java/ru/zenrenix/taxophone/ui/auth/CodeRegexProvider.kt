package ru.zenrenix.taxophone.ui.auth

// Matches a standalone four-digit code
internal object CodeRegexProvider : () -> Regex {

    override fun invoke(): Regex {
        // Needs whitespace or a text edge on both sides, so "Code 1234 sent" matches "1234" but
        // "12345" and "a1234" do not.
        return Regex("(?<=\\s|^)\\d{4}(?=\\s|$)")
    }
}
