/*
 * Snapshots an option flag, the stored currency and the current locales from a Context into a
 * value object. Two keys are equal exactly when all three parts match, so comparing an old key
 * with a fresh one shows whether any of them changed.
 */
package app.core;

import android.content.Context;

import java.util.Locale;
import java.util.Objects;

public final class ConfigKey {
    public final boolean persian;
    public final String currency;
    public final String localeTags;

    public ConfigKey(Context context) {
        this.persian = ContextHelper.isPersian(context);
        this.currency = CurrencyPrefs.readCurrency(context);
        String languageTags = context.getResources().getConfiguration().getLocales().toLanguageTags();
        Locale defaultLocale = Locale.getDefault();
        // Joining both with ';' means a change to either the configuration locales or
        // Locale.getDefault() yields a different key.
        this.localeTags = languageTags + ";" + defaultLocale.toLanguageTag();
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof ConfigKey)) {
            return false;
        }
        ConfigKey other = (ConfigKey) obj;
        // currency is compared with null tolerated; localeTags is never null because it is built
        // by concatenation.
        if (this.persian == other.persian && Objects.equals(this.currency, other.currency) && this.localeTags.equals(other.localeTags)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(Boolean.valueOf(this.persian), this.currency, this.localeTags);
    }
}
