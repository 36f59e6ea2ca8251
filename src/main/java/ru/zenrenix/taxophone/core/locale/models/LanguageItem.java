package ru.zenrenix.taxophone.core.locale.models;

/**
 * A language the app can be shown in: its code ("ru", "en", ...) and whether it stands for the
 * language of the system, the default language of the app or one more language.
 */
public class LanguageItem {

    public enum LanguageType {
        SYSTEM,
        DEFAULT,
        LANGUAGE
    }

    private String code;
    private LanguageType type;

    public LanguageItem(String code, LanguageType type) {
        this.code = code;
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public LanguageType getType() {
        return type;
    }
}
