/*
 * Builds and runs the dialog for entering one history entry: deposit or withdrawal, amount,
 * optional note and tags, and a date and time, all seeded from a HistoryRow. The constructor lays
 * out the views and creates the AlertDialog. A non-null draft swaps the type toggle for a recovery
 * hint and forces the deposit title. Amount edits and type changes reach schedulePreview, which
 * parses the signed amount and posts refreshTask on the main-thread handler after a delay,
 * replacing any earlier post. Previews run only while host.session points at this dialog, and
 * cancelPreview stops them.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.BidiFormatter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solnorel.balance.R;

import java.util.ArrayList;

public final class HistoryEntryDialog {
    /**
     * original is null for a new entry, which selects the add title instead of the edit title.
     */
    public final HistoryDialogController host; public final LedgerEntry original; public final LoadResult metadata;
    public final AlertDialog dialog;
    public final RadioGroup typeGroup; public final int withdrawalId; public final EditText amountInput;
    public final EditText noteInput; public final EditText tagInput;
    /**
     * tags is a copy of result.tags, so adding or removing chips leaves the row's own list
     * unchanged.
     */
    public final ArrayList tags; public final LinearLayout tagContainer; public final HistoryRow recoveryDraft;
    public final LinearLayout root; public final TextView infoText;
    public final TextView previewText; public final TextView statusText;
    public final TextView dateText; public final TextView timeText;
    /**
     * Bound to the main looper, so refreshTask always runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final PreviewTask refreshTask = new PreviewTask(this, 0);
    public long dateMillis;
    /**
     * requestId grows on every schedule and cancel, giving each preview request a new number.
     * locked makes schedulePreview return at once. paused lets it update the texts but skips
     * posting refreshTask.
     */
    public volatile int requestId; public volatile boolean cancelled; public boolean paused; public boolean locked;
    /**
     * pendingValue holds the signed amount from the last schedule and is null for empty or zero
     * input. previewDeadline is an uptimeMillis time, the clock that postAtTime uses.
     */
    public Long pendingValue; public long previewDeadline;
    /**
     * A non-null draft puts the dialog in recovery mode, while result supplies every initial
     * value.
     */
    public HistoryEntryDialog(HistoryDialogController host, HistoryRow result, HistoryRow draft) {
        this.host = host;
        Context activity = host.activity;
        root = new LinearLayout(activity);
        typeGroup = new RadioGroup(activity);
        withdrawalId = View.generateViewId();
        amountInput = new EditText(activity);
        tagContainer = new LinearLayout(activity);
        dateText = ContextHelper.textButton(activity, "", false);
        timeText = ContextHelper.textButton(activity, "", false);
        previewText = ContextHelper.bodyText(activity, "", 14, host.textColor);
        infoText = ContextHelper.textButton(activity, activity.getString(R.string.cash_history_record_deposit), false);
        original = result.entry;
        metadata = result.metadata;
        tags = new ArrayList(result.tags);
        dateMillis = result.dateMillis;
        recoveryDraft = draft;
        RadioButton depositButton;
        EditText amountInput = this.amountInput;
        LinearLayout tagContainer = this.tagContainer;
        TextView timeText = this.timeText;
        // Orientation 1 is vertical; the type group below uses 0, which is horizontal.
        root.setOrientation(LinearLayout.VERTICAL);
        int mutedColor = host.mutedColor;
        // Following the configuration's layout direction mirrors the form in right-to-left
        // locales.
        root.setLayoutDirection(activity.getResources().getConfiguration().getLayoutDirection());
        int horizontalPadding = ContextHelper.dp(activity, 24);
        root.setPaddingRelative(horizontalPadding, ContextHelper.dp(activity, 8), horizontalPadding, ContextHelper.dp(activity, 8));
        typeGroup.setOrientation(LinearLayout.HORIZONTAL);
        depositButton = new RadioButton(activity);
        depositButton.setId(View.generateViewId());
        depositButton.setText(R.string.history_deposit);
        // Zero width, wrap-content height and weight 1 make the two buttons split the row evenly;
        // the withdrawal button uses the same parameters.
        typeGroup.addView(depositButton, new RadioGroup.LayoutParams(0, -2, 1));
        RadioButton withdrawalButton = new RadioButton(activity);
        withdrawalButton.setId(withdrawalId);
        withdrawalButton.setText(R.string.history_withdrawal);
        typeGroup.addView(withdrawalButton, new RadioGroup.LayoutParams(0, -2, 1));
        typeGroup.check(result.withdrawal ? withdrawalId : depositButton.getId());
        // With a draft the type group is never added, yet it stays checked from result.withdrawal,
        // so parseSignedAmount still applies that sign.
        if (draft == null) root.addView(typeGroup, ContextHelper.marginParams(activity, 0, 6));
        else root.addView(ContextHelper.bodyText(activity, activity.getString(R.string.cash_history_recovery_hint), 13, mutedColor), ContextHelper.marginParams(activity, 0, 8));
        amountInput.setId(View.generateViewId());
        amountInput.setSingleLine(true);
        boolean toman = "toman".equals(CurrencyPrefs.readCurrency(activity));
        // The keys accept Western, Persian and Arabic digits and three comma-like separators.
        // Toman adds two decimal-point characters and the decimal input flag, while rial allows
        // whole numbers only.
        amountInput.setKeyListener(DigitsKeyListener.getInstance("0123456789۰۱۲۳۴۵۶۷۸۹٠١٢٣٤٥٦٧٨٩,٬،" + (toman ? ".٫" : "")));
        amountInput.setRawInputType((toman ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0) | InputType.TYPE_CLASS_NUMBER);
        amountInput.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        // Autofill is off and state saving is disabled, so the framework neither fills in nor
        // saves and restores the amount text.
        amountInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO); amountInput.setSaveEnabled(false);
        amountInput.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        // A fixed left-to-right direction keeps digit order stable in right-to-left layouts.
        amountInput.setTextDirection(View.TEXT_DIRECTION_LTR);
        amountInput.setText(result.amountText);
        TextView amountLabel = ContextHelper.bodyText(activity, activity.getString(
                R.string.cash_history_amount, CurrencyPrefs.currencyLabel(activity)), 13, mutedColor);
        amountLabel.setLabelFor(amountInput.getId());
        root.addView(amountLabel);
        root.addView(amountInput, ContextHelper.marginParams(activity, 0, 8));
        noteInput = createField(R.string.cash_history_note_optional);
        noteInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        noteInput.setMaxLines(3);
        noteInput.setText(result.noteText);
        root.addView(noteInput, ContextHelper.marginParams(activity, 0, 8));
        tagInput = createField(R.string.cash_history_tag_optional);
        tagInput.setSingleLine(true);
        tagInput.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        tagInput.setOnEditorActionListener(new EditorActionHandler(this, 0));
        Configuration configuration = activity.getResources().getConfiguration();
        // Large fonts or narrow screens put the add-tag button below the field.
        boolean stackTagRow = configuration.fontScale >= 1.3f || configuration.screenWidthDp < 400;
        // Example: fontScale 1.3 or a 399dp-wide screen stacks the row, while fontScale 1.2 on a
        // 420dp screen keeps the field and button side by side.
        ViewGroup tagRow = stackTagRow ? ContextHelper.verticalLayout(activity) : ContextHelper.horizontalLayout(activity);
        // When stacked, the field spans the full width; side by side, it takes the width left
        // beside the button.
        tagRow.addView(tagInput, stackTagRow
                ? new LinearLayout.LayoutParams(-1, -2) : new LinearLayout.LayoutParams(0, -2, 1));
        TextView addTagButton = ContextHelper.textButton(activity, activity.getString(R.string.cash_history_add_tag), false);
        addTagButton.setOnClickListener(new EntryDialogClickListener(this, 0));
        LinearLayout.LayoutParams addTagParams = new LinearLayout.LayoutParams(-2, -2);
        // When stacked, the button sits at the end edge; otherwise an 8dp start margin separates
        // it from the field.
        if (stackTagRow) addTagParams.gravity = Gravity.END;
        else addTagParams.setMarginStart(ContextHelper.dp(activity, 8));
        tagRow.addView(addTagButton, addTagParams);
        root.addView(tagRow, ContextHelper.marginParams(activity, 0, 4));
        tagContainer.setOrientation(LinearLayout.VERTICAL);
        root.addView(tagContainer, ContextHelper.marginParams(activity, 0, 4));
        // Both renders read fields assigned above, so tags and dateMillis must be set before them.
        renderTags();
        updateDateTime();
        dateText.setOnClickListener(new EntryDialogClickListener(this, 1));
        timeText.setOnClickListener(new EntryDialogClickListener(this, 2));
        root.addView(dateText, ContextHelper.marginParams(activity, 4, 4));
        root.addView(timeText, ContextHelper.marginParams(activity, 4, 4));
        // A polite live region lets accessibility services announce preview updates.
        previewText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // The preview stays hidden until schedulePreview has a non-zero amount to show.
        previewText.setVisibility(View.GONE); root.addView(previewText, ContextHelper.marginParams(activity, 8, 4));
        statusText = host.addErrorView(root);
        infoText.setVisibility(View.GONE);
        root.addView(infoText, ContextHelper.marginParams(activity, 4, 4));
        TextView ruleText = ContextHelper.bodyText(activity, activity.getString(R.string.cash_history_count_rule), 13, mutedColor);
        root.addView(ruleText, ContextHelper.marginParams(activity, 4, 4));
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(root);
        // A draft forces the deposit title; otherwise an existing entry gets the edit title and a
        // new one gets the add title.
        int titleResource = draft != null ? R.string.cash_history_record_deposit : original != null
                ? R.string.cash_history_edit : R.string.cash_history_add;
        dialog = new AlertDialog.Builder(activity).setTitle(titleResource).setView(scrollView)
                .setPositiveButton(R.string.note_save, null)
                .setNegativeButton(R.string.lock_cancel, null).create();
        // The keyboard stays hidden when the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Listeners are attached last, so the check and setText calls above fire none of them, and
        // dialog is already assigned when they are attached.
        dialog.setOnCancelListener(new CancelHandler(this, 2));
        typeGroup.setOnCheckedChangeListener(new RadioChangeListener(this));
        amountInput.addTextChangedListener(new ChangeWatcher(this, 0));
    }

    /**
     * Shared setup for free-text fields: no personalized learning, no autofill and no state
     * saving. First-strong text direction makes each field's direction follow the first strong
     * character typed, unlike the fixed left-to-right amount field.
     */
    public final EditText createField(int hintResource) {
        Context activity = host.activity;
        EditText field = new EditText(activity); field.setHint(hintResource);
        field.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO); field.setSaveEnabled(false);
        field.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        field.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG); return field;
    }

    /**
     * Setting cancelled makes isActive false for good, since nothing in this class clears it.
     * Bumping requestId and removing refreshTask drop any queued preview.
     */
    public final void cancelPreview() {
        cancelled = true; requestId++; handler.removeCallbacks(refreshTask);
    }
    public final void restartPreview(long delayMillis) {
        // Clears the error banner and the amount field's error before scheduling again.
        statusText.setVisibility(View.GONE); amountInput.setError(null); schedulePreview(delayMillis);
    }
    public final boolean isActive() {
        // All four conditions must hold: this dialog is the host's current session, it is not
        // cancelled, it is still showing, and the host allows dialogs.
        return host.session == this && !cancelled && dialog.isShowing() && host.canShowDialog();
    }
    public final Long parseSignedAmount() {
        Long value = AmountFormatter.parse(host.activity, amountInput.getText().toString());
        // A null parse or a zero amount gives null. Otherwise withdrawal flips the sign, so a
        // parsed 1500 becomes -1500.
        if (value == null || value == 0) return null;
        return typeGroup.getCheckedRadioButtonId() == withdrawalId ? -value : value;
    }
    public final void renderTags() {
        HistoryDialogController host = this.host; Context activity = host.activity;
        // Every chip is rebuilt from scratch, so each call reflects the current tags list.
        LinearLayout tagContainer = this.tagContainer; tagContainer.removeAllViews();
        for (Object tagValue : tags) {
            String tag = (String) tagValue;
            LinearLayout chip = ContextHelper.horizontalLayout(activity);
            // The 48dp minimum height keeps each chip at least that tall as a touch target.
            chip.setMinimumHeight(ContextHelper.dp(activity, 48));
            chip.setPaddingRelative(ContextHelper.dp(activity, 12), ContextHelper.dp(activity, 6),
                    ContextHelper.dp(activity, 12), ContextHelper.dp(activity, 6));
            chip.setBackground(ContextHelper.pressableBackground(activity, ContextHelper.roundedRect(activity,
                    ContextHelper.colorOf(activity, R.color.expressive_surface_container_high), 18))); TextView text = ContextHelper.bodyText(activity, tag, 14, host.textColor);
            text.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
            text.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START); text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            chip.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            TextView removeGlyph = ContextHelper.bodyText(activity, "×", 18, host.mutedColor);
            removeGlyph.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams removeParams = new LinearLayout.LayoutParams(-2, -2);
            removeParams.setMarginStart(ContextHelper.dp(activity, 8));
            chip.addView(removeGlyph, removeParams);
            // The label and the × are hidden from accessibility, so only the chip speaks a remove
            // description. The tag in it is bidi-wrapped for the root's direction so mixed-script
            // tags read intact.
            chip.setContentDescription(activity.getString(R.string.cash_history_remove_tag,
                    BidiFormatter.getInstance(root.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL).unicodeWrap(tag)));
            chip.setFocusable(true);
            // Clicking the chip hands its tag to DialogClickListener in mode 2.
            chip.setOnClickListener(new DialogClickListener(this, tag, 2)); tagContainer.addView(chip, ContextHelper.marginParams(activity, 2, 2));
        }
    }
    public final void schedulePreview(long delayMillis) {
        if (!isActive() || locked) return;
        // Each call first withdraws the previous post. With a delay of 300, two edits 100ms apart
        // yield one run, 300ms after the second edit.
        requestId++; handler.removeCallbacks(refreshTask);
        previewDeadline = SystemClock.uptimeMillis() + delayMillis;
        pendingValue = parseSignedAmount();
        boolean ready = pendingValue != null;
        previewText.setText(R.string.cash_history_preview_loading);
        previewText.setVisibility(ready ? View.VISIBLE : View.GONE); infoText.setVisibility(View.GONE);
        // Save is disabled while a parsed amount awaits its preview and enabled when the amount is
        // empty or zero.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!ready);
        // When paused, the deadline is still recorded but nothing is posted.
        if (ready && !paused) handler.postAtTime(refreshTask, previewDeadline); }
    /**
     * Returns a copy of tags plus the trimmed text still in tagInput, added when it is non-empty
     * and not matched by TagMatcher mode 0. Neither tags nor the field is changed.
     */
    public final ArrayList collectTags() { ArrayList values = new ArrayList(tags);
        String pendingTag = tagInput.getText().toString().trim();
        if (!pendingTag.isEmpty() && values.stream().noneMatch(new TagMatcher(pendingTag, 0)))
            values.add(pendingTag);
        return values; }
    /**
     * Locks or unlocks the whole form, cancelability and both buttons together; setBusy(false)
     * re-enables Save whatever the preview state.
     */
    public final void setBusy(boolean busy) {
        boolean enabled = !busy;
        HistoryDialogController.setEnabledRecursive(root, enabled);
        dialog.setCancelable(enabled); dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(enabled); }
    /**
     * Formats dateMillis as a calendar date, using the host's right-to-left and bracket settings,
     * and as a time through the host, then fills both labels. Call it again after dateMillis
     * changes.
     */
    public final void updateDateTime() { Object[] labels = new Object[1];
        labels[0] = DateRangeCalendar.formatDate(DateRangeCalendar.fromMillis(dateMillis,
                host.rtlLayout), host.rtlLayout, host.bracketLabels);
        dateText.setText(host.activity.getString(R.string.cash_history_date_value, labels));
        Object[] times = new Object[1];
        times[0] = HistoryDialogController.formatTime(host, dateMillis);
        timeText.setText(host.activity.getString(R.string.cash_history_time_value, times));
    }

}
