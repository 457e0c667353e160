/*
 * Captures the app version, region, language, a formatted Jalali date, a calendar flag, a cloned
 * time zone and a ConfigKey so two captures can be compared. isSameAs ignores the ConfigKey, while
 * equals also requires it to match.
 */
package app.core;

import android.content.Context;

import java.util.Objects;
import java.util.TimeZone;

public final class ContextSnapshot {
    public final String appVersion;
    public final String region;
    public final String language;
    public final String settingsKey;
    public final boolean enabled;
    public final TimeZone timeZone;
    public final ConfigKey extras;

    public ContextSnapshot(Context context, boolean calendar, JalaliDate jalali, TimeZone timeZone, ConfigKey config) {
        appVersion = DeviceIds.appVersion(context);
        region = AccountKeys.region(context);
        language = UiFactory.language(context);
        settingsKey = jalali.format();
        enabled = calendar;
        // Cloning keeps later changes to the caller's mutable TimeZone from altering this
        // snapshot.
        this.timeZone = (TimeZone) timeZone.clone();
        extras = config;
    }

    public static ContextSnapshot create(Context context, boolean enabled) {
        return new ContextSnapshot(context, enabled, JalaliDate.today(enabled), TimeZone.getDefault(), new ConfigKey(context));
    }

    public final boolean isSameAs(ContextSnapshot other) {
        // Time zones must match by both ID and rules, so a zone whose offset rules changed under
        // the same ID still counts as different.
        return other != null &&
                enabled == other.enabled &&
                settingsKey.equals(other.settingsKey) &&
                timeZone.getID().equals(other.timeZone.getID()) &&
                timeZone.hasSameRules(other.timeZone) &&
                Objects.equals(appVersion, other.appVersion) &&
                Objects.equals(region, other.region) &&
                Objects.equals(language, other.language);
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof ContextSnapshot)) return false;
        ContextSnapshot other = (ContextSnapshot) o;
        return isSameAs(other) && this.extras.equals(other.extras);
    }

    @Override
    public final int hashCode() {
        // The time zone is hashed by ID only, which stays consistent with equals because equal
        // snapshots always share the ID.
        return Objects.hash(
                Objects.hash(appVersion, region, language, settingsKey, enabled, timeZone.getID()),
                extras
        );
    }
}
