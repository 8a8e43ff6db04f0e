package info.selmevia.calendar;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Asks the user's birthdate for the consent question and keeps it in Settings. A user who is at
 * least CONSENT_AGE years old may consent to ads; without a birthdate the answer is no.
 */
public class ConsentDialogLauncher {
    public static final int CONSENT_AGE = 16;

    /**
     * Shows a date picker. A chosen date is saved and onContinue runs; cancelling runs
     * onAgeMissing. A forced question cannot be dismissed by tapping outside it.
     */
    public static void launch(final Context context, final Runnable onContinue,
                              final Runnable onAgeMissing, boolean force) {
        Calendar initial = Calendar.getInstance();
        initial.add(Calendar.YEAR, -CONSENT_AGE);
        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar birthdate = Calendar.getInstance();
                birthdate.clear();
                birthdate.set(year, month, dayOfMonth);
                Settings.getInstance(context).setAgeCheckBirthdate(birthdate.getTimeInMillis());
                GdprConsentHelper.runCallback(onContinue);
            }
        }, initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.setTitle(R.string.consent_birthdate_title);
        dialog.setCanceledOnTouchOutside(!force);
        dialog.setOnCancelListener(d -> GdprConsentHelper.runCallback(onAgeMissing));
        dialog.show();
    }

    /** The saved birthdate makes the user old enough to consent to ads. */
    public static boolean hasConsent() {
        if (!Settings.isBirthdateSet()) {
            return false;
        }
        Calendar adult = Calendar.getInstance();
        adult.setTimeInMillis(Settings.ageCheckBirthdateTimestamp);
        adult.add(Calendar.YEAR, CONSENT_AGE);
        return !adult.after(Calendar.getInstance());
    }
}
