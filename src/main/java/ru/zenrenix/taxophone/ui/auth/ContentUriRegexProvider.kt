package ru.zenrenix.taxophone.ui.auth

// Matches a content:// prefix that does not start the text
internal object ContentUriRegexProvider : () -> Regex {

    override fun invoke(): Regex {
        return Regex("(?<!^)(content://\\D+\\d+/)")
    }
}
