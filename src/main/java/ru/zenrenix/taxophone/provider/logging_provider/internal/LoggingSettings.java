/*
 * Stores the logging switch in the app config and reads it back, plus a separate signature flag;
 * logging counts as on when the stored flag or a bundled resource flag is true.
 */
package ru.zenrenix.taxophone.provider.logging_provider.internal;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.config.AppConfig;

public class LoggingSettings {

	public static boolean isLoggingEnabled() {
		// Because of the OR, setLoggingEnabled(false) leaves logging on while the resource flag is
		// true.
		return AppConfig.getBoolean("IsLoggingEnabled", false) || TaxophoneApplication.instance().getResources().getBoolean(R.bool.is_option_active);
	}

	public static void setLoggingEnabled(boolean isLoggingEnabled) {
		AppConfig.putBoolean("IsLoggingEnabled", isLoggingEnabled);
	}

	public static boolean hasSignature() {
		return AppConfig.getBoolean("sig", false);
	}

}
