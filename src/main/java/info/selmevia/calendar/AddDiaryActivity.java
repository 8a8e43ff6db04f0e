/*
 * Screen for writing a new diary entry. One Calendar object holds the entry's date and time. The
 * date and time pickers write into it and refresh their labels, and saveDiary reads it when it
 * builds the DataRecord. The location label and icon open MapActivity for a result, and the
 * returned name is kept in locationName. Save stores the entry through DiaryDatabase and finishes
 * with RESULT_OK; home and cancel finish with RESULT_CANCELED, and cancel asks first when text has
 * been typed.
 */
package info.selmevia.calendar;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AddDiaryActivity extends AppCompatActivity {

    public Context context = this;
    public TextView dateView;
    public TextView timeView;
    /**
     * Starts at the current moment; seconds and milliseconds are only zeroed once a time is
     * picked.
     */
    public Calendar calendar = Calendar.getInstance();
    public EditText contentEdit;
    public TextView locationView;
    public ImageView locationIconView;
    /** The place picked in MapActivity; stored in the diary's location column. */
    public String locationName = "";


    /**
     * Request code that onActivityResult matches to pick out MapActivity's reply.
     */
    public static final int REQUEST_CODE_LOCATION = 0;


    private void changeAppearance() {
        bindContentView();

        setupDateTimePickers();

        setupLocationPicker();
    }

    private void bindContentView() {
        contentEdit = findViewById(R.id.txtContent);

    }

    private void openMap() {
        Intent i = new Intent();
        i.setClass(this, MapActivity.class);
        // The picked place comes back in onActivityResult under REQUEST_CODE_LOCATION.
        startActivityForResult(i, REQUEST_CODE_LOCATION);
    }

    private void prepareActionBar() {
        ActionBar ab = getSupportActionBar();
        CalendarUtils.styleActionBar(ab);
    }

    public final void setupDateTimePickers() {
        final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                // monthOfYear is zero-based like Calendar.MONTH, so it is stored unchanged; only
                // the date label is refreshed.
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                updateDateLabel();
            }

        };

        final TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                // Seconds and milliseconds are cleared so the stored start is exact to the minute,
                // e.g. 14:30:00.000.
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                updateTimeLabel();
            }

        };

        dateView = findViewById(R.id.tvDate);
        dateView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each dialog opens on the values now in calendar, so a second edit starts from
                // the first pick.
                new DatePickerDialog(context, dateSetListener, calendar
                        .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
            }

        });

        timeView = findViewById(R.id.tvTime);
        timeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The 24-hour mode follows the device setting, the same rule updateTimeLabel uses.
                new TimePickerDialog(context, timeSetListener,
                        calendar.get(Calendar.HOUR_OF_DAY), calendar
                        .get(Calendar.MINUTE), DateFormat
                        .is24HourFormat(context)).show();
            }

        });

        CalendarUtils.styleClickableTextView(dateView);
        CalendarUtils.styleClickableTextView(timeView);
    }

    public final void setupLocationPicker() {
        locationView = findViewById(R.id.tvLocation);
        locationView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                openMap();
            }
        });

        locationIconView = findViewById(R.id.ivLocation);
        locationIconView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                openMap();
            }
        });

        CalendarUtils.styleClickableTextView(locationView);
    }

    public final boolean saveDiary() {
        boolean b = true;
        try {
            // Blank or whitespace-only text saves nothing and returns false, so the activity stays
            // open.
            if (!isContentNotEmpty()) {
                return false; // do nothing
            }


            DiaryDatabase db = new DiaryDatabase(context);

            // The label is the visible date label, a space and the visible time label, so it
            // matches what the user saw.
            String summary = dateView.getText() + " " + timeView.getText();
            String description = contentEdit.getText().toString();

            // The picked moment, formatted by CalendarUtils, is stored in source.
            String DTSTART = CalendarUtils.formatDateTime(calendar.getTime());

            DataRecord dr = new DataRecord(0);
            dr.label = summary;
            dr.description = description;


            // All three time stamps are left at zero here.
            dr.createdTime = 0L;
            dr.updatedTime = 0L;
            dr.expireTime = 0L;


            dr.category = "";
            dr.status = "";
            dr.location = "";
            // The picked place name goes into iconUrl, and location stays empty.
            dr.iconUrl = locationName;
            dr.source = DTSTART;


            // note holds the text of an SQLite expression for the current local time.
            dr.note = "DATETIME('now','localtime')";

            db.insertDiary(dr);
        } catch (Exception e) {
            // Any failure, including one from the database insert, returns false, so
            // onOptionsItemSelected keeps the screen open.
            e.printStackTrace();
            b = false;
        }

        return b;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before changeAppearance looks up its views.
        setContentView(R.layout.activity_add_diary);

        changeAppearance();

        // Today's card and the diary list under the editor, configured for today as TestActivity
        // does for its day: day, month, year in that order.
        ((MainEventLayout) findViewById(R.id.mainEventLayout)).configure(this, 0, calendar.get(Calendar.DATE),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR), getSupportFragmentManager());

        prepareActionBar();

        // Fills both labels from the starting calendar. On the default path updateDateLabel also
        // sets the action bar title, so it has to run after prepareActionBar.
        updateDateLabel();
        updateTimeLabel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add, menu);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful reply for the location request is used; its name extra replaces both
        // the label text and locationName.
        if (requestCode == REQUEST_CODE_LOCATION && RESULT_OK == resultCode) {
            String location = data.getStringExtra("name"); // name of location.
            double longitude = data.getDoubleExtra("longitude", 0);
            double latitude = data.getDoubleExtra("latitude", 0);

            locationView.setText(location);
            locationName = location;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.action_cancel:
                // Confirmation is asked only when there is non-blank text, and otherwise the
                // screen cancels at once; choosing no leaves everything as it is.
                if (!contentEdit.getText().toString().trim().equals("")) {
                    String msg_title = context.getString(R.string.confirm_cancel_title);
                    String msg_desc = context.getString(R.string.confirm_cancel_desc);
                    String yes = context.getString(R.string.yes);
                    String no = context.getString(R.string.no);

                    DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    };

                    DialogInterface.OnClickListener onNo = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    };

                    CalendarUtils.showConfirmDialog(context, msg_title, msg_desc, yes, no, onYes, onNo);
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }

                break;
            case R.id.action_save:
                // After a failed or empty save, the screen stays open with no result set.
                if (saveDiary()) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            default:
                break;
        }

        // super runs for every item, also after finish has been called.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public final void updateDateLabel() {
        java.text.DateFormat df = CalendarService.defaultDateFormat;
        // With the Chinese setting and a Chinese format available, the date label uses that format
        // and returns early, leaving the action bar title unchanged. Otherwise the default format
        // sets both the label and the title.
        if (Settings.isChinese) {
            if (CalendarService.chineseDateFormat != null) {
                df = CalendarService.chineseDateFormat;

                String myFormat = df.format(calendar.getTime());
                dateView.setText(myFormat);

                return;
            }
        }

        String myFormat = df.format(calendar.getTime());
        dateView.setText(myFormat);

        getSupportActionBar().setTitle(myFormat); // update action bar title
    }

    public final void updateTimeLabel() {
        // h:mm a is the default, a h:mm puts the day-half marker first for Chinese, and HH:mm
        // overrides both whenever the device uses 24-hour time. So 14:05 shows as 2:05 PM, as the
        // localized marker followed by 2:05, or as 14:05.
        String timeFormat = "h:mm a";
        if (Settings.isChinese) {
            timeFormat = "a h:mm";
        }
        if (DateFormat.is24HourFormat(context)) {
            timeFormat = "HH:mm";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.getDefault());
        String strTime = sdf.format(calendar.getTime());
        timeView.setText(strTime);
    }


    public final boolean isContentNotEmpty() {
        // Trims first, so text made only of whitespace counts as empty.
        return !contentEdit.getText().toString().trim().equals("");
    }



}
