/*
 * Shared view builders and stored settings: dp and colour lookups, layouts, texts, cards and
 * typefaces for screens built in code, and the theme, language, calendar and currency choices that
 * the settings dialog stores and every screen reads.
 */
package app.core;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorel.balance.R;

import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;

public class UiFactory {
    // The spinner orders of the settings dialog: a position there is an index here.
    public static final String[] THEMES = {"system", "dark", "light"};
    public static final String[] themeModes = THEMES;
    public static final String[] THEME_COLORS = {"ocean", "violet", "rose", "forest", "sunset", "indigo", "coral", "berry"};
    public static final String[] colorKeys = THEME_COLORS;
    // The accent of each theme colour; ocean keeps the accent of the colour resources.
    public static final int[] THEME_COLOR_VALUES = {0, 0xFF6750A4, 0xFFC2185B, 0xFF2E7D32, 0xFFE65100, 0xFF3949AB, 0xFFE64A19, 0xFFAD1457};
    public static final String[] WIDGET_THEMES = {"app", "system", "dark", "light"};
    public static final String[] widgetThemeKeys = WIDGET_THEMES;
    // An empty code follows the system language.
    public static final String[] LANGUAGES = {"", "fa", "en"};
    public static final String[] languageCodes = LANGUAGES;
    // The columns of the history_csv_rows staging table, in the order HistoryRowInserter writes them.
    public static final String[] HISTORY_CSV_COLUMNS = {"kind", "slot", "date", "ordinal", "payload"};
    // Above this font scale the canvas-drawn dashboard no longer fits, so larger scales are capped.
    public static final float MAX_FONT_SCALE = 1.3F;

    public static SharedPreferences themePrefs(Context context) {
        return context.getSharedPreferences("balance_theme", Context.MODE_PRIVATE);
    }

    public static String getTheme(Context context) {
        return themePrefs(context).getString("theme", "system");
    }

    public static String getThemeColor(Context context) {
        return themePrefs(context).getString("theme_color", "ocean");
    }

    public static String getLanguage(Context context) {
        return context.getSharedPreferences("balance_language", Context.MODE_PRIVATE).getString("language", "");
    }

    // The language in effect: the stored one, or the configuration's when none is stored.
    public static String language(Context context) {
        String language = getLanguage(context);
        return language.isEmpty() ? context.getResources().getConfiguration().getLocales().get(0).getLanguage() : language;
    }

    public static boolean isPersian(Context context) {
        return "fa".equals(language(context));
    }

    // The calendar setting: region "int" (2) shows Gregorian dates, anything else (1) Jalali ones.
    public static int getRegion(Context context) {
        return "int".equals(AccountKeys.region(context)) ? 2 : 1;
    }

    // Whether exact alarms may be set; before Android 12 they need no permission.
    public static boolean canScheduleExactAlarms(Context context) {
        return Build.VERSION.SDK_INT < 31 || context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }

    /** Guards the reminder state (commitment_reminders: scheduled_ids, shown_due markers "<id>|<due>"). */
    public static final Object reminderLock = new Object();

    public static java.util.HashSet<String> readStringSet(SharedPreferences prefs, String key) {
        return new java.util.HashSet<>(prefs.getStringSet(key, java.util.Collections.emptySet()));
    }

    // Reminders are delivered as notifications, so they are off while the app may not post any.
    public static boolean isRemindersEnabled(Context context) {
        return context.getSystemService(android.app.NotificationManager.class).areNotificationsEnabled();
    }

    /**
     * The next reminder of commitment id: the first due from the start of today on whose reminder
     * was not shown yet, its reminder time (startDate, the due less the lead time) and due
     * (endDate). A missing commitment, or one whose reminder is off or whose series has ended,
     * gives null times.
     */
    public static CommitmentFilter loadCommitment(Context context, String id, StopSignal stop) {
        stop.throwIfCancelled();
        CalendarConverter record = (CalendarConverter) EditorRegistry.load(context, new KeyLookup(id, 1));
        if (record == null || !record.active) return new CommitmentFilter(record, null, null, false, false, null);
        java.util.HashSet<String> shown;
        synchronized (reminderLock) {
            shown = readStringSet(context.getSharedPreferences("commitment_reminders", Context.MODE_PRIVATE), "shown_due");
        }
        long today = record.schedule.toEpochMillis(java.time.LocalDate.now(record.schedule.zone));
        long[] next = {0L};
        record.schedule.scan(record.period, today, Long.MAX_VALUE, due -> {
            if (next[0] == 0L && !shown.contains(id + "|" + due)) next[0] = due;
        }, 370);
        if (next[0] == 0L) return new CommitmentFilter(record, null, null, record.period != 0, false, record.title);
        return new CommitmentFilter(record, next[0] - record.leadTime, next[0], record.period != 0, false, record.title);
    }


    /**
     * Brings the reminder of commitment id in line with latest: no reminder time cancels its
     * alarm; a time still ahead sets the alarm (exact when allowed); a time already passed posts
     * the notification once per due and moves on to the following due.
     */
    public static void applyCommitment(Context context, String id, CommitmentFilter latest, StopSignal stop) {
        stop.throwIfCancelled();
        android.app.AlarmManager alarms = context.getSystemService(android.app.AlarmManager.class);
        android.content.Intent intent = new android.content.Intent("com.example.balance.COMMITMENT_REMIND")
                .setClassName(context, "com.solnorel.balance.CommitmentAlarmReceiver")
                .setData(android.net.Uri.parse("balance://commitment/" + android.net.Uri.encode(id)))
                .putExtra("commitment_id", id);
        android.app.PendingIntent alarm = android.app.PendingIntent.getBroadcast(context, 0, intent,
                android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
        synchronized (reminderLock) {
            SharedPreferences state = context.getSharedPreferences("commitment_reminders", Context.MODE_PRIVATE);
            java.util.HashSet<String> scheduled = readStringSet(state, "scheduled_ids");
            if (latest.startDate == null) {
                alarms.cancel(alarm);
                scheduled.remove(id);
                state.edit().putStringSet("scheduled_ids", scheduled).commit();
                return;
            }
            if (latest.startDate > System.currentTimeMillis()) {
                if (canScheduleExactAlarms(context)) {
                    alarms.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, latest.startDate, alarm);
                } else {
                    alarms.setAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, latest.startDate, alarm);
                }
                scheduled.add(id);
                state.edit().putStringSet("scheduled_ids", scheduled).commit();
                return;
            }
            java.util.HashSet<String> shown = readStringSet(state, "shown_due");
            shown.add(id + "|" + latest.endDate);
            state.edit().putStringSet("shown_due", shown).commit();
        }
        showReminder(context, id, latest);
        applyCommitment(context, id, loadCommitment(context, id, stop), stop);
    }

    /** The notification of one due; it opens the commitments screen at that due. */
    public static void showReminder(Context context, String id, CommitmentFilter due) {
        android.app.NotificationManager manager = context.getSystemService(android.app.NotificationManager.class);
        manager.createNotificationChannel(new android.app.NotificationChannel("commitments",
                context.getString(R.string.commitments_manage_title), android.app.NotificationManager.IMPORTANCE_DEFAULT));
        android.content.Intent open = new android.content.Intent()
                .setClassName(context, "com.solnorel.balance.CommitmentsActivity")
                .setData(android.net.Uri.parse("balance://commitment/" + android.net.Uri.encode(id) + "/" + due.endDate))
                .putExtra("commitment_id", id)
                .putExtra("commitment_due", due.endDate.longValue());
        android.app.Notification notification = new android.app.Notification.Builder(context, "commitments")
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(due.note)
                .setContentText(context.getString(R.string.commitments_each_amount, CurrencyPrefs.formatAmount(context, Math.abs(due.profile.amountFor(due.endDate)))))
                .setContentIntent(android.app.PendingIntent.getActivity(context, id.hashCode(), open, android.app.PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build();
        manager.notify("commitment:" + id, 1, notification);
    }

    public static boolean useJalali(Context context) {
        return getRegion(context) != 2;
    }

    public static Locale numberLocale(Context context) {
        return isPersian(context) ? new Locale("fa") : Locale.US;
    }

    // A "system" theme follows the device's night mode, read from the system configuration
    // because an app context may carry the app's own override.
    public static boolean isDark(Context context, String theme) {
        if ("dark".equals(theme)) return true;
        if ("light".equals(theme)) return false;
        return (Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    // The widget theme; "app" follows the app's theme.
    public static boolean isDarkTheme(Context context) {
        String widgetTheme = themePrefs(context).getString("widget_theme", "app");
        return isDark(context, "app".equals(widgetTheme) ? getTheme(context) : widgetTheme);
    }

    /**
     * Returns the context with the stored language (and its layout direction) and the night mode
     * of the stored theme, so resources, strings and direction follow the settings.
     */
    public static Context applyLanguage(Context base) {
        Configuration config = new Configuration(base.getResources().getConfiguration());
        String language = getLanguage(base);
        if (!language.isEmpty()) {
            Locale locale = new Locale(language);
            config.setLocale(locale);
            config.setLayoutDirection(locale);
        }
        config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                | (isDark(base, getTheme(base)) ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
        return base.createConfigurationContext(config);
    }

    /** The widget's context: the language as applyLanguage sets it, and the night mode of the widget theme. */
    public static Context wrapContext(Context base) {
        Context context = applyLanguage(base);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                | (isDarkTheme(base) ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
        return context.createConfigurationContext(config);
    }

    public static Context applyFontScale(Context base) {
        Configuration config = base.getResources().getConfiguration();
        if (config.fontScale <= MAX_FONT_SCALE) return base;
        Configuration capped = new Configuration(config);
        capped.fontScale = MAX_FONT_SCALE;
        return base.createConfigurationContext(capped);
    }

    // The platform theme matching the stored theme, set before any view is built.
    public static void applyUserTheme(Activity activity) {
        activity.setTheme(isDark(activity, getTheme(activity)) ? android.R.style.Theme_Material_NoActionBar
                : android.R.style.Theme_Material_Light_NoActionBar);
    }

    // Dark status and navigation bar icons on the light theme's pale bars, light ones on dark bars.
    public static void applyColorScheme(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(isDark(activity, getTheme(activity)) ? 0
                : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    public static int layoutDirection(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection();
    }

    // Runs a guarded action only while the activity is alive and the check holds.
    public static boolean passes(Activity activity, BooleanSupplier check) {
        return !activity.isFinishing() && !activity.isDestroyed() && check.getAsBoolean();
    }

    public static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A colour resource, with the accent colours replaced by the chosen theme colour (ocean keeps
     * the resource's own).
     */
    public static int colorOf(Context context, int resId) {
        if (resId == R.color.accent || resId == R.color.expressive_primary) {
            String key = getThemeColor(context);
            for (int i = 1; i < THEME_COLORS.length; i++) {
                if (THEME_COLORS[i].equals(key)) return THEME_COLOR_VALUES[i];
            }
        }
        return context.getColor(resId);
    }

    public static Typeface typeface(Context context) {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    public static Typeface mediumTypeface(Context context) {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    public static LinearLayout verticalLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public static LinearLayout horizontalLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    // Full width, wrapped height, with top and bottom margins in dp.
    public static LinearLayout.LayoutParams marginParams(Context context, float top, float bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(context, top);
        params.bottomMargin = dp(context, bottom);
        return params;
    }

    // A text of the given size in sp and colour, in the app typeface.
    public static TextView bodyText(Context context, String text, float size, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        view.setTextColor(color);
        view.setTypeface(typeface(context));
        return view;
    }

    public static TextView createText(Context context, String text, int size) {
        return bodyText(context, text, size, colorOf(context, R.color.fg));
    }

    // A bold heading that screen readers can jump to.
    public static TextView createSectionTitle(Context context, String text, float size) {
        TextView view = bodyText(context, text, size, colorOf(context, R.color.fg));
        view.setTypeface(mediumTypeface(context), Typeface.BOLD);
        view.setAccessibilityHeading(true);
        return view;
    }

    // A rounded fill with radius in dp; a non-zero stroke colour adds a 1dp outline.
    public static GradientDrawable createCardBackground(Context context, int fill, float radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radius));
        if (stroke != 0) drawable.setStroke(dp(context, 1), stroke);
        return drawable;
    }

    public static GradientDrawable roundedRect(Context context, int fill, float radius) {
        return createCardBackground(context, fill, radius, 0);
    }

    // The drawable with a press ripple in the muted colour, masked by its own shape; without a
    // drawable the ripple is borderless.
    public static RippleDrawable pressableBackground(Context context, Drawable content) {
        return new RippleDrawable(ColorStateList.valueOf((colorOf(context, R.color.muted) & 0x00FFFFFF) | 0x33000000),
                content, null);
    }

    // The dashboard's section title and list move down by the commitments card (70dp, shown while
    // SMS is readable) and by the permission banner (56dp plus an 8dp gap).
    public static float sectionOffset(boolean noSmsPermission, boolean smsReadable) {
        return (smsReadable ? 70f : 0f) + (noSmsPermission ? 64f : 0f);
    }

    public static void appendLine(StringBuilder out, String line) {
        if (out.length() > 0) out.append('\n');
        out.append(line);
    }


    /**
     * The message a figure was read from (resolved holds the ParsedSms that Dispatcher found, or
     * none): when and from whom it came, then its text without the lines that name a one-time code.
     */
    public static String describeSource(Context context, EditorHolder resolved, long amount) {
        ParsedSms sms = (ParsedSms) resolved.editor;
        if (sms == null) return context.getString(R.string.figure_source_error);
        StringBuilder out = new StringBuilder(context.getString(R.string.figure_recorded, formatDateTime(context, sms.arrival)));
        appendLine(out, sms.sender);
        if (sms.body != null) {
            for (String line : sms.body.split("\n")) {
                if (!OtpPattern.pattern.matcher(line).find()) appendLine(out, line);
            }
        }
        return out.toString();
    }

    // Persian (U+06F0..) and Arabic-Indic (U+0660..) digits become ASCII ones.
    public static String normalizeDigits(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '\u06F0' && c <= '\u06F9') c = (char) ('0' + c - '\u06F0');
            else if (c >= '\u0660' && c <= '\u0669') c = (char) ('0' + c - '\u0660');
            out.append(c);
        }
        return out.toString();
    }

    // ASCII digits become Persian ones, with the Persian thousands and decimal separators.
    public static String persianDigits(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') c = (char) ('\u06F0' + c - '0');
            else if (c == ',') c = '\u066C';
            else if (c == '.') c = '\u066B';
            out.append(c);
        }
        return out.toString();
    }

    // The date in the chosen calendar, month by name, then the time as HH:mm.
    public static String formatDateTime(Context context, long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        boolean jalali = useJalali(context);
        boolean persian = isPersian(context);
        JalaliDate date = JalaliDate.ofDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), jalali);
        String text = date.day + " " + JalaliDate.monthName(date.month, jalali, persian) + " " + date.year + " "
                + String.format(Locale.US, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        return persian ? persianDigits(text) : text;
    }

    public static String formatRange(Context context, long start, long end) {
        return formatDateTime(context, start) + " \u2013 " + formatDateTime(context, end);
    }

    // An amount in the chosen currency followed by its label.
    /** A row's source: the bank's name, and its account (as AmountFormatter.accountName words it) after a dot when it has one. */
    public static String formatSource(Context context, String bank, String account) {
        return BankPatterns.displayName(context, bank) + (account == null ? "" : " · " + AmountFormatter.accountName(context, account));
    }

    public static String formatAmount(Context context, long amount) {
        return CurrencyPrefs.formatAmount(context, amount) + " " + CurrencyPrefs.currencyLabel(context);
    }

    // A signed amount: a positive one gets a plus sign.
    public static String formatExtra(Context context, long amount) {
        return (amount > 0 ? "+" : "") + formatAmount(context, amount);
    }

    // Storage: the metadata store's checks and its transaction runner.

    /** Metadata kinds run from 1 to 5; kind 4 holds tags. */
    public static void checkKind(int kind) {
        if (kind < 1 || kind > 5) throw new IllegalArgumentException("invalid metadata kind");
    }

    public static void checkLabel(String label) {
        if (label == null || label.isEmpty()) throw new IllegalArgumentException("invalid metadata label");
    }

    public static byte[] utf8(String text) {
        return text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Associated data of a staged settlement event: its commitment's ordinal and its digest. */
    public static String contextFor(long ordinal, String eventDigest) {
        return "commitment_event\n" + ordinal + "\n" + eventDigest;
    }

    /** A stored value: trimmed, or null when nothing is left. */
    public static String normalizeValue(String value) {
        if (value == null) return null;
        value = value.trim();
        return value.isEmpty() ? null : value;
    }

    /** The items of first, then those of second that first lacks. */
    public static java.util.ArrayList mergeLists(java.util.List first, java.util.List second) {
        java.util.LinkedHashSet merged = new java.util.LinkedHashSet(first);
        merged.addAll(second);
        return new java.util.ArrayList(merged);
    }

    /**
     * The context whose files, databases and preferences hold the stores: the published generation
     * (see StoreTransaction), or the app's own context before any was published. A generation's
     * own context stays as it is.
     */
    public static Context storageContext(Context context) {
        Context app = context.getApplicationContext();
        if (app instanceof GenerationDatabaseContext) return app;
        GenerationDatabaseContext published = StoreTransaction.published(app);
        return published != null ? published : app;
    }

    public static StoreTransaction openTransaction(Context context) {
        return new StoreTransaction(context);
    }

    /**
     * Moves entry to label: a new entry under label takes its note and tags unless one is there and
     * replace is false, and the old entry is removed either way. Returns true as the store changed.
     */
    public static boolean moveEntry(EntryStore store, TaggedEntry entry, String label, boolean replace) {
        if (replace || store.find(label, entry.kind) == null) store.put(entry.kind, label, entry.note, entry.tags);
        store.remove(entry);
        return true;
    }

    /**
     * The kinds set for label, kept as JSON in its kind 0 entry ("k3": true when kind 3 is set,
     * "a3" when it is archived); null when there is none.
     */
    public static org.json.JSONObject readJson(EntryStore store, String label) {
        TaggedEntry entry = store.find(label, 0);
        try {
            return entry == null ? null : new org.json.JSONObject(entry.note);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException("invalid metadata kinds", e);
        }
    }

    public static void saveJson(EntryStore store, String label, org.json.JSONObject kinds) {
        store.put(0, label, kinds.toString(), null);
    }

    public static org.json.JSONObject addLevel(org.json.JSONObject kinds, int kind) {
        org.json.JSONObject json = kinds == null ? new org.json.JSONObject() : kinds;
        try {
            return json.put("k" + kind, true);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when the user marked kind for the label ("a" + kind). */
    public static boolean isMarked(org.json.JSONObject kinds, int kind) {
        return kinds != null && kinds.optBoolean("a" + kind);
    }

    /** The note (kind 1) kept for key, or null. */
    public static String readNote(Context context, String key) {
        return (String) runInTransaction(context, 1, false, false, store -> {
            TaggedEntry entry = store.find(key, 1);
            return entry == null ? null : entry.note;
        });
    }

    public static boolean hasKind(org.json.JSONObject kinds, int kind) {
        return kinds != null && kinds.optBoolean("k" + kind);
    }

    /** The metadata store's revision, which changes whenever a step changes the store. */
    public static String metadataToken(Context context) {
        synchronized (CashLock.class) {
            MetadataDatabase helper = new MetadataDatabase(storageContext(context), 2);
            try {
                return StoreSchema.readMeta(helper.getReadableDatabase(), "revision");
            } finally {
                helper.close();
            }
        }
    }

    /**
     * Runs one step on the metadata store in a transaction under the CashLock class monitor. A
     * store without an owner gets one (the preferences' token, or a new one saved there too) when
     * create is set; without create the step is not run. A stored owner that differs from the
     * token is refused. A failing step rolls back and its error passes out unchanged.
     */
    public static Object runInTransaction(Context context, int kind, boolean notify, boolean create, JsonValueReader step) {
        synchronized (CashLock.class) {
            Context appContext = storageContext(context);
            SharedPreferences prefs = appContext.getSharedPreferences("balance_data", Context.MODE_PRIVATE);
            MetadataDatabase helper = new MetadataDatabase(appContext, 2);
            try {
                android.database.sqlite.SQLiteDatabase db = helper.getWritableDatabase();
                String owner = StoreSchema.readMeta(db, "owner");
                String token = prefs.getString("metadata_store_token", null);
                if (owner != null && token != null && !owner.equals(token)) {
                    throw new IllegalStateException("metadata store ownership unavailable");
                }
                if (owner == null) {
                    if (!create) return null;
                    owner = token != null ? token : java.util.UUID.randomUUID().toString();
                    if (token == null && !prefs.edit().putString("metadata_store_token", owner).commit()) {
                        throw new IllegalStateException("metadata store token could not be saved");
                    }
                    StoreSchema.writeMeta(db, "owner", owner);
                }
                EntryStore store = new EntryStore(db, owner);
                db.beginTransaction();
                try {
                    Object result = step.readValue(store);
                    // A step that reports a change gives the store a new revision (metadataToken).
                    if (Boolean.TRUE.equals(result)) StoreSchema.writeMeta(db, "revision", java.util.UUID.randomUUID().toString());
                    db.setTransactionSuccessful();
                    return result;
                } finally {
                    db.endTransaction();
                    store.handle.close();
                }
            } catch (Throwable thrown) {
                throw UiFactory.<RuntimeException>rethrow(thrown);
            } finally {
                helper.close();
            }
        }
    }

    // History.

    /**
     * A residual span's note dialog: the title, the message and below it the span's explanation,
     * which a FigureLoadTask builds off the UI thread unless stop says so. Its button runs edit;
     * closing it runs onClose.
     */
    public static void showNoteDialog(Activity activity, String message, Runnable onClose, BooleanSupplier stop,
            TaskAdapter figure, Runnable edit, String title) {
        TextView text = bodyText(activity, message, 14, colorOf(activity, R.color.fg));
        int pad = dp(activity, 20);
        text.setPadding(pad, pad, pad, 0);
        java.util.concurrent.atomic.AtomicBoolean open = new java.util.concurrent.atomic.AtomicBoolean(true);
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(activity).setTitle(title).setView(text)
                .setPositiveButton(title, (d, which) -> edit.run()).setNegativeButton(android.R.string.cancel, null).create();
        dialog.setOnDismissListener(d -> { open.set(false); onClose.run(); });
        dialog.show();
        new Thread(new FigureLoadTask(open, figure, activity, activity, dialog, stop, text, message), "BalanceFigure").start();
    }

    /** The saved balances as stored: a new text with every save, so it tells whether they changed; null before any. */
    public static String readSignature(Context context) {
        return ContextHelper.prefs(context).getString("balances", null);
    }

    /** The residual spans that have a saved note, from the notes' provenance, oldest first. */
    public static java.util.List<BalanceSnapshot> readSavedZaminNotes(Context context) throws org.json.JSONException {
        java.util.ArrayList<BalanceSnapshot> spans = new java.util.ArrayList<>();
        String encoded = ContextHelper.prefs(context).getString("residual_note_provenance", null);
        if (encoded == null) return spans;
        org.json.JSONObject stored = new org.json.JSONObject(CashLock.decode(encoded));
        for (java.util.Iterator<String> keys = stored.keys(); keys.hasNext(); ) {
            org.json.JSONObject span = new org.json.JSONObject(stored.getString(keys.next()));
            BalanceSnapshot saved = new BalanceSnapshot(span.getString("bank"), span.isNull("account") ? null : span.getString("account"),
                    span.getLong("from"), span.getLong("to"), span.getLong("amount"), span.getInt("movements"));
            saved.savedZamin = true;
            spans.add(saved);
        }
        spans.sort(java.util.Comparator.comparingLong(new FieldLongExtractor(2)));
        return spans;
    }

    /**
     * Files a history entry's note (metadata kind 1; empty text removes it) and tags (kind 4) while
     * current still holds; once it no longer does, the dialog's entry is not the one shown any more
     * and AnnotationTargetChangedException stops the save before anything is written.
     */
    public static boolean saveRows(Context context, LedgerEntry entry, String note, java.util.ArrayList tags,
            java.util.function.BooleanSupplier current) throws AnnotationTargetChangedException {
        String key = CashLock.entryKey(entry);
        synchronized (CashLock.class) {
            if (!current.getAsBoolean()) throw new AnnotationTargetChangedException();
            ContextHelper.applyTagged(context, 1, key, note, null, normalizeValue(note) == null);
            // The tags typed in the dialog replace the stored ones; none left removes the entry.
            runInTransaction(context, 4, true, true, store -> {
                TaggedEntry existing = store.find(key, 4);
                java.util.ArrayList<String> kept = ContextHelper.filterTags(tags);
                if (kept.isEmpty()) return existing != null && store.remove(existing);
                return store.put(4, key, null, kept);
            });
            return true;
        }
    }

    /**
     * Writes the history CSV. export stages the rows it selects (residual spans, kind 0, and
     * movements, kind 1) in the history_csv_rows table of a temporary in-memory database, sealed
     * under a key of this run alone; they are read back in date order and written one line each
     * under a header, with the note filed on the row (notes.format). progress counts the rows staged
     * (its data) and its bar gets the lines written after each page (ExportProgressUpdater); every
     * movement written is also handed to rows.
     */
    public static void writeCsv(Context context, ExportTask export, java.io.Writer output, CipherKeys notes,
            ProgressReporter progress, JsonSink rows) throws Exception {
        android.database.sqlite.SQLiteDatabase database = android.database.sqlite.SQLiteDatabase.create(null);
        FrameCipher crypto = FrameCipher.derive(FrameCipher.masterKey(), "history-csv-rows");
        byte[] slotKey = new byte[32];
        new java.security.SecureRandom().nextBytes(slotKey);
        try (HistoryCsvReader reader = new HistoryCsvReader(database)) {
            HistoryStore store = new HistoryStore(database, crypto, new CipherKeys(slotKey));
            HistoryRowInserter inserter = new HistoryRowInserter(store, (long[]) progress.data);
            export.export(inserter, inserter);
            java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            output.write("date,bank,account,amount,balance,type,note\r\n");
            int written = 0;
            while (reader.queryNext()) {
                android.database.Cursor cursor = reader.cursor;
                while (cursor.moveToNext()) {
                    int kind = cursor.getInt(0);
                    String slot = cursor.getString(1);
                    long date = cursor.getLong(2);
                    long ordinal = cursor.getLong(3);
                    reader.addRow(date, kind, ordinal);
                    String plain = crypto.decrypt(cursor.getString(4), HistoryStore.payloadAad(kind, date, ordinal, slot));
                    org.json.JSONObject row = kind == 0 ? new org.json.JSONObject(plain) : new org.json.JSONArray(plain).getJSONObject(0);
                    String bank = row.getString("bank");
                    String account = row.isNull("account") ? null : row.optString("account", null);
                    String key, balance = "";
                    if (kind == 0) {
                        key = CashLock.snapshotKey(new BalanceSnapshot(bank, account, row.getLong("fromDate"), row.getLong("toDate"),
                                row.getLong("amount"), row.getInt("movements")));
                    } else {
                        LedgerEntry entry = new LedgerEntry(bank, account, date, row.getLong("amount"),
                                row.has("bal") ? row.getLong("bal") : null, row.optString("sig", null), row.optString("content", null));
                        key = CashLock.entryKey(entry);
                        if (entry.balance != null) balance = entry.balance.toString();
                        rows.accept(entry);
                    }
                    String note = notes.format(key);
                    output.write(csvField(time.format(date)) + "," + csvField(bank) + "," + csvField(account == null ? "" : account) + ","
                            + row.getLong("amount") + "," + balance + "," + (kind == 0 ? "residual" : "transaction") + ","
                            + csvField(note == null ? "" : note) + "\r\n");
                    written++;
                }
                ((android.app.Activity) progress.owner).runOnUiThread(new ExportProgressUpdater(progress, progress.index, progress.total, ((long[]) progress.data)[0], written));
            }
        } finally {
            crypto.close();
            java.util.Arrays.fill(slotKey, (byte) 0);
            database.close();
        }
    }

    /** One CSV field: quoted, with its quotes doubled, when it holds a comma, a quote or a line break. */
    public static String csvField(String value) {
        return value.matches("(?s).*[,\"\r\n].*") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }

    // Backup.

    /** A restored observation string, opened as its JSON object. */
    public static org.json.JSONObject decodeValue(String value) throws org.json.JSONException {
        return new org.json.JSONObject(value);
    }

    /**
     * Opens the backup at uri with password and merges the chosen sections into this device: saved
     * balances through SyncEntries (a restored balance wins only when newer), transactions through
     * TransactionApplier (only those not stored yet are added), the kept bank messages through
     * Forwarder and SmsProcessor, the metadata entries of each chosen kind through JsonFieldAction
     * (an entry there is kept; a key this device files under another form is staged in an
     * EventStore, applied by SyncRecordApplier and moved to that form by AliasRepairer and
     * ColumnValue), commitments through CommitmentMerger with their settled days staged
     * in an EventStore, and the cash state through SmsProcessor (only onto a device without cash);
     * the stats count what came back. The whole file is opened and checked before anything is
     * written: a wrong password or a damaged file throws ErrorCodeException with
     * backup_error_password, and a backup of another version ValidationException, leaving every
     * store untouched.
     */
    public static MergeStats restoreBackup(Context context, android.net.Uri uri, String password, LoadResult entities,
            java.util.Set options, boolean replace) throws Exception {
        byte[] plain;
        try (java.io.InputStream in = context.getContentResolver().openInputStream(uri)) {
            try {
                plain = BackupCrypto.read(in, password.toCharArray());
            } catch (java.security.GeneralSecurityException | java.io.IOException e) {
                throw new ErrorCodeException(R.string.backup_error_password);
            }
        }
        org.json.JSONObject backup = new org.json.JSONObject(new String(plain, java.nio.charset.StandardCharsets.UTF_8));
        if (backup.optInt("version") != 2) throw new ValidationException("unsupported backup version");
        MergeStats stats = new MergeStats();
        if (options.contains(EntityType.BALANCES)) {
            java.util.LinkedHashMap<String, AccountBalance> restored = new java.util.LinkedHashMap<>();
            SyncEntries sync = new SyncEntries(restored, 0);
            org.json.JSONArray balances = backup.getJSONArray("balances");
            for (int i = 0; i < balances.length(); i++) sync.restore(balances.getJSONObject(i).toString());
            java.util.LinkedHashMap<String, AccountBalance> saved = CashLock.loadSavedBalances(context);
            boolean changed = false;
            for (java.util.Map.Entry<String, AccountBalance> e : restored.entrySet()) {
                AccountBalance old = saved.get(e.getKey());
                if (old == null || e.getValue().timestamp > old.timestamp) {
                    saved.put(e.getKey(), e.getValue());
                    changed = true;
                    stats.restoredRecords++;
                }
            }
            if (changed && !CashLock.saveBalances(context, saved)) throw new IllegalStateException("balances could not be saved");
            stats.changed |= changed;
        }
        if (options.contains(EntityType.TRANSACTIONS)) {
            java.util.ArrayList<LedgerEntry> incoming = new java.util.ArrayList<>();
            DeviceIds.readJson(new java.io.StringReader(backup.getJSONArray("transactions").toString()), incoming::add);
            long applied = (Long) DeviceIds.runLocked(context, false, true, scanner -> {
                long[] ordinal = {scanner.begin()};
                long[] count = {0L};
                TransactionApplier applier = new TransactionApplier(new LocalContextDb(scanner), ordinal, count,
                        new java.util.LinkedHashMap(), new java.util.HashSet(), new java.util.LinkedHashMap(), new java.util.HashSet());
                for (LedgerEntry entry : incoming) applier.accept(entry);
                scanner.flush();
                return count[0];
            });
            stats.changed |= applied > 0;
            stats.restoredEntries = (int) applied;
        }
        if (options.contains(EntityType.SOURCES)) {
            // The messages are read whole first, then each is retained with what it gave.
            ObservationCursorTask messages = new ObservationCursorTask();
            Forwarder forwarder = new Forwarder(messages, 0);
            org.json.JSONArray sources = backup.getJSONArray("sources");
            for (int i = 0; i < sources.length(); i++) forwarder.restore(sources.getJSONObject(i).toString());
            SmsProcessor processor = new SmsProcessor(context, stats, 0);
            for (org.json.JSONObject message : messages.observations) processor.restore(message.toString());
        }
        java.util.ArrayList<org.json.JSONObject> labels = new java.util.ArrayList<>();
        org.json.JSONArray metadata = backup.getJSONArray("metadata");
        for (int i = 0; i < metadata.length(); i++) {
            int kind = metadata.getJSONObject(i).getInt("kind");
            // Kinds 1 to 5 are the sections NOTES to MERCHANTS.
            if (kind >= 1 && kind <= 5 && options.contains(EntityType.values()[kind + 1])) labels.add(metadata.getJSONObject(i));
        }
        try (EventStore events = EventStore.open(context)) {
            // A key that this device files under another form is staged with that form.
            JsonOperation staging = new JsonOperation(events, 0);
            for (org.json.JSONObject entry : labels) {
                String key = entry.getString("key");
                if (!KeyBuilder.normalizeRecord(key).equals(key)) staging.write(key, KeyBuilder.normalizeRecord(key));
            }
            boolean skipCash = !options.contains(EntityType.CASH);
            for (org.json.JSONObject entry : labels) {
                int kind = entry.getInt("kind");
                String key = entry.getString("key");
                String note = entry.isNull("note") ? null : entry.getString("note");
                String filed = events.lookup(key, true);
                boolean added;
                if (filed == null) {
                    // An entry already there is kept; a list of tags takes in the ones it lacks.
                    java.util.ArrayList<String> tags = new java.util.ArrayList<>();
                    org.json.JSONArray list = entry.getJSONArray("tags");
                    for (int t = 0; t < list.length(); t++) tags.add(list.getString(t));
                    added = (Boolean) runInTransaction(context, kind, true, true, new JsonFieldAction(kind, key, tags, note, entry.getBoolean("archived")));
                } else {
                    // Applied under its key, then moved to the form this device files it under.
                    MergeStats record = new MergeStats();
                    new SyncRecordApplier(skipCash, events, kind, 0, record, context, kind == 4)
                            .restore(entry.put("text", note == null ? "" : note).toString());
                    new AliasRepairer(skipCash, events, kind).restore(entry.toString());
                    if (events.hasAlias(filed, kind)) runInTransaction(context, kind, true, true, new ColumnValue(kind, key, filed, false));
                    added = record.changed;
                }
                if (added) {
                    stats.restoredItems++;
                    stats.changed = true;
                }
            }
        }
        if (options.contains(EntityType.COMMITMENTS)) {
            org.json.JSONArray commitments = backup.getJSONArray("commitments");
            DisplayOptions merged = new DisplayOptions();
            try (EventStore events = EventStore.open(context)) {
                // Each commitment's settled days are staged under its position in the backup.
                for (int i = 0; i < commitments.length(); i++) {
                    org.json.JSONArray settled = commitments.getJSONObject(i).getJSONArray("settled");
                    for (int d = 0; d < settled.length(); d++) events.stageEvent(i, settled.getLong(d), true);
                }
                EditorRegistry.apply(context, session -> {
                    EditorHolder holder = new EditorHolder();
                    holder.open = true;
                    holder.editor = session;
                    CommitmentMerger merger = new CommitmentMerger(holder, replace, events, merged);
                    try {
                        for (int i = 0; i < commitments.length(); i++) merger.mergeRecord(i, CalendarConverter.fromJson(commitments.getJSONObject(i)));
                    } catch (org.json.JSONException e) {
                        throw UiFactory.<RuntimeException>rethrow(e);
                    }
                    return null;
                });
            }
            stats.spacing = merged.spacing;
            stats.showHeader |= merged.showHeader;
            stats.changed |= merged.showHeader;
        }
        if (options.contains(EntityType.CASH) && !backup.isNull("cash")) {
            LimitedReader reader = new LimitedReader(new java.io.InputStreamReader(
                    new java.io.ByteArrayInputStream(utf8(backup.getString("cash"))), java.nio.charset.StandardCharsets.UTF_8));
            reader.remaining = 1 << 20;
            StringBuilder cash = new StringBuilder();
            char[] buffer = new char[4096];
            for (int n; (n = reader.read(buffer, 0, buffer.length)) != -1; ) cash.append(buffer, 0, n);
            new SmsProcessor(context, stats, 1).restore(cash.toString());
            stats.cashImported = stats.preferencesApplied;
            stats.cashConflict = stats.preferencesRejected;
            if (stats.cashImported) {
                // The restored cash shows on the dashboard, as it did on the phone it came from.
                synchronized (CashLock.class) {
                    AmountFormatter.refresh(context, true);
                }
                CashLock.notifyCashChanged();
            }
        }
        return stats;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
