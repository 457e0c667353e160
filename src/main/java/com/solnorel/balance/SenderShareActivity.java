/*
 * Shows the SMS messages from one sender so the user can pick some, mark which detection problems
 * apply, and get a markdown report built from the picks. onCreate reads the sender, the optional
 * bank name and the message list from the intent. It then builds one checkbox per issue label and
 * one per message, and the checkboxes are kept in lists whose indexes match their sources.
 * refreshSelectionState and getCheckedMessages read those lists to update the button counts, and
 * buildReport turns the picks into text. Checkbox states are saved to and restored from the
 * Bundle. A lock overlay and FLAG_SECURE follow the lock_enabled preference through every
 * lifecycle callback.
 */
package com.solnorel.balance;

import app.core.CheckToggleListener;
import app.core.CollapsiblePanel;
import app.core.DeferredTask;
import app.core.DialogClickListener;
import app.core.DispatchTask;
import app.core.InsetsPaddingListener;
import app.core.LockManager;
import app.core.NameHolder;
import app.core.SenderShareClickListener;
import app.core.SmsParser;
import app.core.TaskAdapter;
import app.core.UiFactory;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;

public final class SenderShareActivity extends Activity {

    /**
     * Never null once onCreate has run, because a missing extra becomes an empty string; it is
     * shown as the title and quoted in the report.
     */
    public String senderAddress;
    /**
     * Null means the sender was not matched to a bank, which picks both the note label in onCreate
     * and the detection sentence in buildReport.
     */
    public String bankName;
    /** Raw messages from the intent; OTP values are removed only when the report is built. */
    public final ArrayList<String> messages = new ArrayList<>();
    /**
     * Parallel to messages: the loop in onCreate adds exactly one box per message in list order,
     * so box i belongs to messages.get(i).
     */
    public final ArrayList<CheckBox> messageBoxes = new ArrayList<>();
    /**
     * Index order follows the issueTypes array in onCreate, and getCheckedIssues maps each index
     * to its own label array, so the two orders must stay aligned.
     */
    public final ArrayList<CheckBox> issueBoxes = new ArrayList<>();

    public DeferredTask clipboardClearTask;
    /**
     * True only when at least one message box exists and every one is checked; it decides whether
     * the select button reads "all" or "none".
     */
    public boolean allChecked = false;

    public TextView selectAllButton;
    public TextView copyButton;
    public TextView sendButton;
    public LinearLayout messagesContainer;
    /**
     * Theme colors are resolved once in onCreate and reused by the view helpers below.
     */
    public int bgColor;
    public int panelColor;
    public int mutedColor;
    public int accentColor;
    public int heroColor;
    public int fgColor;
    /**
     * Static and bound to the main looper, so anything posted through it runs on the UI thread
     * whichever thread posts it.
     */
    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * These hold checkbox states from a previous instance and stay null on a first launch. They
     * are applied only at the end of onCreate, after the boxes exist.
     */
    public boolean[] savedMessageChecks;
    public boolean[] savedIssueChecks;
    public boolean savedAllChecked;
    /**
     * Created in onCreate; onStart, onStop and onPause call it without a null check and rely on
     * that.
     */
    public CollapsiblePanel lockView;

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel; for example 42dp at density 2.75
     * gives 115.5 + 0.5 = 116px.
     */
    public final int dpToPx(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public final void attachBaseContext(Context base) {
        // The base context passes through configureContext and then wrapContext before the
        // superclass stores it, so later getResources and getString calls read from the wrapped
        // context.
        super.attachBaseContext(UiFactory.applyLanguage(UiFactory.applyFontScale(base)));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiFactory.applyUserTheme(this);
        UiFactory.applyColorScheme(this);

        // Saved states are read here but cannot be applied yet, because the checkboxes are created
        // further down.
        if (savedInstanceState != null) {
            savedMessageChecks = savedInstanceState.getBooleanArray("sender_share_messages");
            savedIssueChecks = savedInstanceState.getBooleanArray("sender_share_issues");
            savedAllChecked = savedInstanceState.getBoolean("sender_share_all_checked", false);
        }

        senderAddress = getIntent().getStringExtra("sender");
        if (senderAddress == null) senderAddress = "";
        bankName = getIntent().getStringExtra("bank");
        // A missing extra leaves messages empty, which shows the placeholder text and makes
        // buildReport return null.
        ArrayList<String> provided = getIntent().getStringArrayListExtra("messages");
        if (provided != null) messages.addAll(provided);

        bgColor = UiFactory.colorOf(this, R.color.bg);
        panelColor = UiFactory.colorOf(this, R.color.panel);
        mutedColor = UiFactory.colorOf(this, R.color.muted);
        accentColor = UiFactory.colorOf(this, R.color.accent);
        heroColor = UiFactory.colorOf(this, R.color.hero);
        fgColor = UiFactory.colorOf(this, R.color.fg);
        getWindow().setStatusBarColor(bgColor);
        getWindow().setNavigationBarColor(bgColor);
        getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(bgColor));
        // Only the back arrow glyph depends on this, so it points toward the leading edge.
        boolean rtl = getResources().getConfiguration().getLayoutDirection()
                      == View.LAYOUT_DIRECTION_RTL;

        // Root
        LinearLayout contentRoot = new LinearLayout(this);
        contentRoot.setOrientation(LinearLayout.VERTICAL);
        contentRoot.setBackgroundColor(bgColor);

        contentRoot.setOnApplyWindowInsetsListener(new InsetsPaddingListener(this, 8));

        // The content root sits beneath the full-screen lock overlay.
        FrameLayout rootFrame = new FrameLayout(this);
        // FrameLayout draws its children in the order they are added, so lockView, added after
        // contentRoot, covers the whole screen when visible.
        setContentView(rootFrame);
        rootFrame.addView(contentRoot, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        lockView = new CollapsiblePanel(this);
        lockView.setUnlockListener(new TaskAdapter(this, 15));
        lockView.setCancelListener(new DispatchTask(this, 5));
        rootFrame.addView(lockView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The overlay starts hidden; onStart decides whether to show it.
        lockView.setVisibility(android.view.View.GONE);
        // Setting FLAG_SECURE here, before the first frame, means content is protected from the
        // start when the lock is enabled.
        applyScreenSecurity();

        // Top bar: back button + title
        LinearLayout topBar = new LinearLayout(this);
        topBar.setGravity(Gravity.CENTER_VERTICAL);

        TextView backText = createTextView(rtl ? "›" : "‹", 28, fgColor);
        backText.setGravity(Gravity.CENTER);
        backText.setContentDescription(getString(R.string.about_back));
        GradientDrawable backBtnBg = UiFactory.roundedRect(this, UiFactory.colorOf(this, R.color.expressive_surface_container_high), 50f);
        backText.setBackground(UiFactory.pressableBackground(this, backBtnBg));
        backText.setOnClickListener(new SenderShareClickListener(this, 0));
        topBar.addView(backText, new LinearLayout.LayoutParams(dpToPx(42), dpToPx(48)));

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        titleParams.setMarginStart(dpToPx(10));
        // Middle ellipsis keeps both the start and the end of a long sender address visible on one
        // line.
        TextView title = createTextView(senderAddress, 24, fgColor);
        title.setTypeface(UiFactory.mediumTypeface(this));
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        topBar.addView(title, titleParams);

        contentRoot.addView(topBar, createMargins(0, 0, 0, 8));

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        messagesContainer = new LinearLayout(this);
        messagesContainer.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(messagesContainer, new FrameLayout.LayoutParams(-1, -1));
        // Height 0 with weight 1 makes the scroll area take the space left over once the top bar
        // and the button bar added later are measured.
        contentRoot.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout.LayoutParams smallGap = createMargins(2, 0, 2, 6);

        // Note label
        if (bankName != null) {
            TextView bankLabel = createTextView(
                    getString(R.string.sender_share_known_bank, bankName), 13, accentColor);
            bankLabel.setTypeface(UiFactory.typeface(bankLabel.getContext()), android.graphics.Typeface.BOLD);
            messagesContainer.addView(bankLabel, smallGap);
        } else {
            messagesContainer.addView(createBodyText(
                    getString(R.string.sender_share_unknown_sender)), smallGap);
        }

        // The note is formatted with the total message count, not the selected count.
        messagesContainer.addView(createBodyText(
                getString(R.string.sender_share_note, messages.size())), createMargins(2, 2, 2, 10));

        LinearLayout issuesCard = new LinearLayout(this);
        issuesCard.setOrientation(LinearLayout.VERTICAL);
        issuesCard.setPadding(dpToPx(16), dpToPx(10), dpToPx(16), dpToPx(10));
        issuesCard.setBackground(createRoundedBackground(panelColor, 15f));

        issuesCard.addView(createBodyText(
                getString(R.string.sender_share_issue_title)), createMargins(2, 0, 2, 6));

        // The order of this array fixes the issueBoxes indexes, which getCheckedIssues turns into
        // fixed report labels, so reordering here means reordering there too.
        String[] issueTypes = new String[]{
                getString(R.string.sender_share_issue_account),
                getString(R.string.sender_share_issue_balance),
                getString(R.string.sender_share_issue_number),
                getString(R.string.sender_share_issue_amount),
                getString(R.string.sender_share_issue_date),
                getString(R.string.sender_share_issue_reason),
                getString(R.string.sender_share_issue_channel),
                getString(R.string.sender_share_issue_merchant),
                getString(R.string.sender_share_issue_otp)
        };

        for (String label : issueTypes) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dpToPx(6), 0, dpToPx(6));

            CheckBox cb = new CheckBox(this);
            cb.setChecked(false);
            cb.setContentDescription(label);
            issueBoxes.add(cb);
            row.addView(cb, new LinearLayout.LayoutParams(dpToPx(46), ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView labelView = createTextView(label, 13, fgColor);
            row.addView(labelView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            row.setOnClickListener(new CheckToggleListener(cb, 3));
            issuesCard.addView(row);
        }

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.topMargin = dpToPx(8);
        messagesContainer.addView(issuesCard, cardParams);

        LinearLayout messagesCard = new LinearLayout(this);
        messagesCard.setOrientation(LinearLayout.VERTICAL);
        messagesCard.setPadding(dpToPx(16), dpToPx(10), dpToPx(16), dpToPx(10));
        messagesCard.setBackground(createRoundedBackground(panelColor, 15f));

        // With no messages only this placeholder is shown and no message box exists, so counts
        // stay at 0 and allChecked stays false.
        if (messages.isEmpty()) {
            messagesCard.addView(createBodyText(
                    getString(R.string.sender_share_no_messages)), createMargins(2, 4, 2, 4));
        }

        for (String msg : messages) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dpToPx(6), 0, dpToPx(6));

            CheckBox cb = new CheckBox(this);
            cb.setChecked(false);
            // The size is read before the add, so the first box is described as message 1, the
            // second as 2, and so on.
            cb.setContentDescription(getString(R.string.sender_share_message_checkbox, messageBoxes.size() + 1));
            messageBoxes.add(cb);
            row.addView(cb, new LinearLayout.LayoutParams(dpToPx(46), ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView content = new TextView(this);
            content.setTextSize(13);
            content.setTextColor(fgColor);
            content.setMaxLines(4);
            content.setEllipsize(TextUtils.TruncateAt.END);
            // Newlines are flattened for display only; the report uses the untouched text from
            // messages.
            content.setText(msg.replace("\n", " "));
            row.addView(content, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            row.setOnClickListener(new DialogClickListener(this, cb, 12));
            cb.setOnClickListener(new SenderShareClickListener(this, 1));

            messagesCard.addView(row);
        }

        LinearLayout.LayoutParams messagesParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messagesParams.topMargin = dpToPx(14);
        messagesContainer.addView(messagesCard, messagesParams);

        TextView privacyText = createTextView(getString(R.string.sender_share_privacy), 11, mutedColor);
        privacyText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        messagesContainer.addView(privacyText, createMargins(18, 14, 18, 0));

        LinearLayout buttonBar = new LinearLayout(this);
        buttonBar.setGravity(Gravity.CENTER_VERTICAL);

        // All/None button
        selectAllButton = createTextView(getString(R.string.sender_share_select_all), 13, fgColor);
        selectAllButton.setGravity(Gravity.CENTER);
        selectAllButton.setPadding(dpToPx(14), dpToPx(11), dpToPx(14), dpToPx(11));
        selectAllButton.setMinHeight(dpToPx(48));
        selectAllButton.setBackground(createRoundedBackground(heroColor, 13f));
        selectAllButton.setOnClickListener(new SenderShareClickListener(this, 2));
        buttonBar.addView(selectAllButton);

        // Copy button
        copyButton = createTextView(getString(R.string.sender_share_copy, 0), 13, fgColor);
        copyButton.setGravity(Gravity.CENTER);
        copyButton.setPadding(dpToPx(14), dpToPx(11), dpToPx(14), dpToPx(11));
        copyButton.setMinHeight(dpToPx(48));
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        copyParams.setMarginStart(dpToPx(10));
        copyButton.setBackground(createRoundedBackground(heroColor, 13f));
        copyButton.setOnClickListener(new SenderShareClickListener(this, 3));
        buttonBar.addView(copyButton, copyParams);

        // Share button — fills the rest of the row
        sendButton = createTextView(getString(R.string.sender_share_send, 0), 14,
                UiFactory.colorOf(this, R.color.expressive_on_primary));
        sendButton.setGravity(Gravity.CENTER);
        sendButton.setTypeface(UiFactory.typeface(sendButton.getContext()), android.graphics.Typeface.BOLD);
        sendButton.setPadding(dpToPx(18), dpToPx(11), dpToPx(18), dpToPx(11));
        sendButton.setMinHeight(dpToPx(48));
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        sendParams.setMarginStart(dpToPx(10));
        sendButton.setBackground(createRoundedBackground(accentColor, 13f));
        sendButton.setOnClickListener(new SenderShareClickListener(this, 4));
        buttonBar.addView(sendButton, sendParams);

        contentRoot.addView(buttonBar, createMargins(0, 14, 0, 0));

        // Restoring runs only when a saved array exists. Each loop stops at the shorter of the
        // saved array and the current box list, so a message list that changed size cannot index
        // past either.
        if (savedMessageChecks != null || savedIssueChecks != null) {
            if (savedMessageChecks != null) {
                for (int i = 0; i < messageBoxes.size() && i < savedMessageChecks.length; i++) {
                    messageBoxes.get(i).setChecked(savedMessageChecks[i]);
                }
            }
            if (savedIssueChecks != null) {
                for (int i = 0; i < issueBoxes.size() && i < savedIssueChecks.length; i++) {
                    issueBoxes.get(i).setChecked(savedIssueChecks[i]);
                }
            }
            // refreshSelectionState then recomputes allChecked from the restored boxes and
            // rewrites this same label.
            allChecked = savedAllChecked;
            if (selectAllButton != null) {
                selectAllButton.setText(getString(allChecked
                        ? R.string.sender_share_select_none
                        : R.string.sender_share_select_all));
            }
            refreshSelectionState();
        }
    }

    // Recompute allChecked from current state and update button labels.
    public final void refreshSelectionState() {
        // count is the number of checked messages. For example, with 3 boxes and 2 checked, count
        // is 2, allChecked ends false and the button offers "select all".
        ArrayList<NameHolder> checkedMessages = getCheckedMessages();
        int count = checkedMessages.size();
        // Starting from !isEmpty makes an empty list count as not all checked, and the loop then
        // ANDs in every box.
        allChecked = !messageBoxes.isEmpty();
        for (CheckBox cb : messageBoxes) allChecked &= cb.isChecked();
        selectAllButton.setText(getString(allChecked
                ? R.string.sender_share_select_none
                : R.string.sender_share_select_all));
        copyButton.setText(getString(R.string.sender_share_copy, count));
        sendButton.setText(getString(R.string.sender_share_send, count));
    }

    /** Brings the button labels up to date with the boxes once the lock panel is passed. */
    public final void render() {
        refreshSelectionState();
    }

    public final ArrayList<NameHolder> getCheckedMessages() {
        ArrayList<NameHolder> result = new ArrayList<>();
        // Bounded by both list sizes; each checked message is wrapped in a NameHolder, in the same
        // order as messages.
        for (int i = 0; i < messageBoxes.size() && i < messages.size(); i++) {
            if (messageBoxes.get(i).isChecked()) {
                result.add(new NameHolder(messages.get(i)));
            }
        }
        return result;
    }

    public final ArrayList<String> getCheckedIssues() {
        // Fixed English labels keep the report in one language whatever the UI locale is; label i
        // names the issue whose box is issueBoxes.get(i).
        String[] labels = new String[]{
            "Account detection",
            "Balance detection",
            "Sender number detection",
            "Amount detection",
            "Date detection",
            "Reason detection",
            "Channel detection",
            "Merchant detection",
            "OTP redaction"
        };
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < issueBoxes.size() && i < labels.length; i++) {
            if (issueBoxes.get(i).isChecked()) result.add(labels[i]);
        }
        return result;
    }

    // Builds the markdown report for the selected messages; null when none is selected.
    public final String buildReport() {
        ArrayList<NameHolder> selected = getCheckedMessages();
        // Returning null means nothing is selected, so callers must check for it before using the
        // report.
        if (selected.isEmpty()) return null;

        final String address = senderAddress;
        final int totalMessages = messages.size();
        final String bank = bankName;
        final ArrayList<String> issuesList = getCheckedIssues();

        StringBuilder sb = new StringBuilder();
        sb.append("## Bank SMS format Balance could not parse\n\n");

        if (!issuesList.isEmpty()) {
            // The issue line is written only when at least one issue is checked, with the labels
            // joined by commas in box order.
            sb.append("Issue type(s): ").append(String.join(", ", issuesList)).append("\n\n");
        }

        sb.append("Sender `").append(address).append("` — ");
        // The total count decides the plural form: 1 gives "1 message in total" and 3 gives "3
        // messages in total", whatever the selection is.
        sb.append(totalMessages).append(totalMessages == 1 ? " message in total" : " messages in total").append(".\n");
        sb.append(bank != null
                ? "Sender number detection: `" + address + "` was recognized as a " + bank + " sender."
                : "Sender number detection: `" + address + "` was not recognized by Balance's bank-sender rules.");
        sb.append("\nSample message(s) as the bank sent them (OTP values removed):\n\n");
        for (NameHolder mh : selected) {
            // OTP redaction happens only here, once per selected message; the stored messages keep
            // their original text.
            String cleaned = SmsParser.redactOtp(mh.value);
            sb.append("```\n").append(cleaned).append("\n```\n\n");
        }
        sb.append("---\n");
        StringBuilder env = new StringBuilder();
        // Each Build field is null-checked and trimmed; when both manufacturer and model are
        // blank, device becomes "Unknown device".
        String manufacturer = android.os.Build.MANUFACTURER == null
                ? "" : android.os.Build.MANUFACTURER.trim();
        String model = android.os.Build.MODEL == null
                ? "" : android.os.Build.MODEL.trim();
        String device = (manufacturer + " " + model).trim();
        if (device.isEmpty()) device = "Unknown device";
        env.append("Device: ").append(device)
           .append(" · Android ").append(android.os.Build.VERSION.RELEASE)
           .append(" (API ").append(android.os.Build.VERSION.SDK_INT).append(")");
        String build = android.os.Build.DISPLAY == null
                ? "" : android.os.Build.DISPLAY.trim();
        if (!build.isEmpty()) env.append(" · build ").append(build);
        env.append("\nBalance: ");
        String versionName;
        // Any lookup failure, or a null versionName, falls back to "unknown" so the Balance line
        // is always complete.
        try {
            android.content.pm.PackageInfo pi = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName != null ? pi.versionName : "unknown";
        } catch (Exception e) {
            versionName = "unknown";
        }
        env.append(versionName);
        // versionCode stays 0 when its separate lookup fails, and the parenthesised code is then
        // left out.
        int versionCode = 0;
        try {
            android.content.pm.PackageInfo pi = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (Exception ignored) {}
        if (versionCode > 0) env.append(" (").append(versionCode).append(")");
        String rom = null;
        // Each entry is a key and label pair read through reflection on SystemProperties.get. Any
        // throwable leaves value null and moves to the next key, and the first non-blank value
        // wins, trimmed and cut to 48 characters.
        for (String[] entry : SmsParser.ROM_PROPERTIES) {
            String key = entry[0];
            String label = entry[1];
            String value = null;
            try {
                Class<?> sp = Class.forName("android.os.SystemProperties");
                Method getMethod = sp.getMethod("get", String.class);
                Object result = getMethod.invoke(null, key);
                value = (String) result;
            } catch (Throwable ignored) {
            }
            if (value != null && !value.trim().isEmpty()) {
                String v = value.trim();
                if (v.length() > 48) v = v.substring(0, 48);
                rom = label + " " + v;
                break;
            }
        }
        // Without a matching property, a fingerprint starting with "google/" is reported as stock
        // firmware; otherwise no ROM line is written.
        if (rom == null) {
            String fp = android.os.Build.FINGERPRINT != null
                    ? android.os.Build.FINGERPRINT : "";
            if (fp.startsWith("google/")) rom = "Google stock firmware";
        }
        if (rom != null) env.append("\nROM: ").append(rom);
        sb.append(env.toString()).append("\n");

        return sb.toString();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // The arrays are sized to the current box lists and read back by index at the end of
        // onCreate.
        boolean[] messageChecks = new boolean[messageBoxes.size()];
        for (int i = 0; i < messageBoxes.size(); i++) {
            messageChecks[i] = messageBoxes.get(i).isChecked();
        }
        outState.putBooleanArray("sender_share_messages", messageChecks);

        boolean[] issueChecks = new boolean[issueBoxes.size()];
        for (int i = 0; i < issueBoxes.size(); i++) {
            issueChecks[i] = issueBoxes.get(i).isChecked();
        }
        outState.putBooleanArray("sender_share_issues", issueChecks);

        outState.putBoolean("sender_share_all_checked", allChecked);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The lock state is refreshed first so the LockManager.locked check below sees the current
        // value.
        LockManager.resumeSession();
        // Re-cover with the lock screen only when the lock is engaged and not already shown.
        if (LockManager.prefs(this).getBoolean("lock_enabled", false)
                && LockManager.locked
                && lockView != null && !lockView.isLockShowing()) {
            lockView.showLock();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        LockManager.attachForeground(this);
        // The overlay is set on every start, so returning while unlocked hides an overlay left
        // over from onStop or onPause.
        if (getSharedPreferences("balance_preferences", MODE_PRIVATE).getBoolean("lock_enabled", false)
                && LockManager.locked) {
            lockView.showLock();
        } else {
            lockView.hideLock();
        }
        applyScreenSecurity();
    }

    @Override
    public final void onStop() {
        // Show the lock overlay when the lock should engage on stop; otherwise hide it.
        if (LockManager.prefs(this).getBoolean("lock_enabled", false)
                && LockManager.isLockRequired()) {
            lockView.showLock();
            lockView.setAutoFingerprintEnabled(false);
        } else {
            lockView.hideLock();
        }
        applyScreenSecurity();
        super.onStop();
    }

    @Override
    public final void onPause() {
        SharedPreferences prefs =
                getSharedPreferences("balance_preferences", MODE_PRIVATE);
        // LockManager.onPause is called only when the lock preference is on; otherwise the overlay
        // is left as it is.
        if (prefs.getBoolean("lock_enabled", false)) {
            // Re-show the lock overlay when the lock is engaged.
            LockManager.recordBackground(this);
            if (LockManager.locked) {
                lockView.showLock();
                lockView.setAutoFingerprintEnabled(false);
            }
        }
        applyScreenSecurity();
        super.onPause();
    }

    /**
     * The preference is checked on every call, so changing lock_enabled takes effect at the next
     * lifecycle callback. FLAG_SECURE blocks screenshots and hides the window content in the
     * recent-apps view.
     */
    public final void applyScreenSecurity() {
        if (LockManager.prefs(this).getBoolean("lock_enabled", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * The corner radius is given in dp and converted with dpToPx, so corners look the same at
     * every density.
     */
    public final GradientDrawable createRoundedBackground(int color, float cornerRadiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dpToPx(cornerRadiusDp));
        return drawable;
    }

    public final TextView createTextView(String text, float sizeSp, int color) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(sizeSp);
        textView.setTextColor(color);
        return textView;
    }

    /**
     * Body text is muted 12sp text with slightly wider line spacing than createTextView gives.
     */
    public final TextView createBodyText(String text) {
        TextView t = createTextView(text, 12, mutedColor);
        t.setLineSpacing(2, 1.05f);
        return t;
    }

    /**
     * Width matches the parent; the dp values go to setMargins, which applies the first and third
     * as left and right margins.
     */
    public final LinearLayout.LayoutParams createMargins(int startDp, int topDp, int endDp, int bottomDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(dpToPx(startDp), dpToPx(topDp), dpToPx(endDp), dpToPx(bottomDp));
        return params;
    }
}
