/*
 * Shows device-specific instructions for extra system settings, choosing the text by ROM detection
 * and by whether the lang_code resource equals "cn". onCreate prepares the activity and action
 * bar, then changeAppearance inflates the layout, fills the view fields and picks the notes
 * string. On MIUI the notes are cut into tagged sections placed beside four buttons that open
 * settings screens or a dialog; on other devices the whole notes string is shown as HTML in one
 * text view. The view fields are only set by changeAppearance, so the button, alignment and hiding
 * methods must run after it.
 */
package info.selmevia.calendar;

import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Every view field below stays null until changeAppearance runs findViewById on the inflated
 * layout.
 */
public class SystemSpecialConfigActivity extends AppCompatActivity
{
    public TextView specificHelpText;
    public TextView generalDescText;
    public LinearLayout helperLayout;

    public TextView autoStartDesc;
    public Button autoStartButton;
    public TextView protectedDesc;
    public Button protectedButton;
    public TextView lockAppDesc;
    public Button lockAppButton;
    public TextView extraWindowDesc;
    public Button extraWindowButton;

    private void prepareActionBar()
    {
        ActionBar ab = this.getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            CalendarUtils.styleActionBar(ab);
        }

        this.setTitle(this.getString(R.string.system_extra_configuration));
    }

    public void changeAppearance()
    {
        this.setContentView(R.layout.activity_system_special_config);

        specificHelpText = findViewById(R.id.tvSpecificHelpContent);
        generalDescText = findViewById(R.id.tvGeneralDescription);
        helperLayout = findViewById(R.id.detailHelperLayout);
        autoStartDesc = findViewById(R.id.tvAutoStartDesc);
        autoStartButton = findViewById(R.id.btnAutoStart);
        protectedDesc = findViewById(R.id.tvProtectedDesc);
        protectedButton = findViewById(R.id.btnProtected);
        lockAppDesc = findViewById(R.id.tvLockApp);
        lockAppButton = findViewById(R.id.btnLockApp);
        extraWindowDesc = findViewById(R.id.tvExtraOpenWindow);
        extraWindowButton = findViewById(R.id.btnExtraOpenWindow);

        // isah picks the sc string variants over the tc ones for every device branch and is read
        // again later in each branch.
        final boolean isah = this.getString(R.string.lang_code).equals("cn");

        // With no matching ROM both stay empty, so the title is the generic one and
        // specificHelpText shows an empty string.
        String deviceName = "";
        String deviceNotes = "";

        // The checks run in this order and the first match wins, so a device matching several
        // tests gets the earliest branch.
        if (RomDetector.isRom("EMUI"))
        {
            deviceName = this.getString(R.string.device_name_huawei);
            deviceNotes = this.getString(R.string.extra_config_tc_hw);
            if (isah) {
                deviceNotes = this.getString(R.string.extra_config_sc_hw);
            }
        }
        else if (RomDetector.isRom("OPPO"))
        {
            deviceName = this.getString(R.string.device_name_oppo);
            deviceNotes = this.getString(R.string.extra_config_tc_oppo);
            if (isah) {
                deviceNotes = this.getString(R.string.extra_config_sc_oppo);
            }
        }
        else if (RomDetector.isSamsung())
        {
            deviceName = this.getString(R.string.device_name_samsung);
            deviceNotes = this.getString(R.string.extra_config_tc_samsung);
            if (isah) {
                deviceNotes = this.getString(R.string.extra_config_sc_samsung);
            }
        }
        else if (RomDetector.isRom("VIVO"))
        {
            deviceName = this.getString(R.string.device_name_vivo);
            deviceNotes = this.getString(R.string.extra_config_tc_vivo);
            if (isah) {
                deviceNotes = this.getString(R.string.extra_config_sc_vivo);
            }
        }
        else if (RomDetector.isRom("MIUI"))
        {
            deviceName = this.getString(R.string.device_name_xiaomi);
            String miLegacyNotes = this.getString(R.string.extra_config_tc_xiaomi);
            if (isah) {
                miLegacyNotes = this.getString(R.string.extra_config_sc_xiaomi);
            }

            // For MIUI the notes shown come from the _14 resources, and these are the strings the
            // section parsing below reads.
            deviceNotes = this.getString(R.string.extra_config_tc_xiaomi_14);
            if (isah) {
                deviceNotes = this.getString(R.string.extra_config_sc_xiaomi_14);
            }
        }

        // The device name is joined directly with no separator, so the title reads as the device
        // name followed by the generic title.
        String fulltitle = deviceName + this.getString(R.string.system_extra_configuration);

        setTitle(fulltitle);

        String content = "";

        // The MIUI path returns early so the code below does not hide helperLayout again; the
        // single help text is hidden and the sectioned layout shown instead.
        if (RomDetector.isRom("MIUI"))
        {
            specificHelpText.setVisibility(View.GONE);
            helperLayout.setVisibility(View.VISIBLE);

            String autoStartMark = "<MI_AUTOSTART>";
            String protectMark = "<MI_PROTECT>";
            String lockMark = "<MI_LOCK>";
            String otherMark = "<MI_OTHERS>";

            String autoStartMarkEnd = "</MI_AUTOSTART>";
            String protectMarkEnd = "</MI_PROTECT>";
            String lockMarkEnd = "</MI_LOCK>";
            String otherMarkEnd = "</MI_OTHERS>";

            // A tag pair absent from the notes leaves that TextView with whatever text the layout
            // gave it.
            setSectionText(deviceNotes, autoStartMark, autoStartMarkEnd, autoStartDesc);
            setSectionText(deviceNotes, protectMark, protectMarkEnd, protectedDesc);
            setSectionText(deviceNotes, lockMark, lockMarkEnd, lockAppDesc);
            setSectionText(deviceNotes, otherMark, otherMarkEnd, extraWindowDesc);

            setButtonClickListeners();

            alignButtonsStart();

            // Runs after the lock section is filled, so when hidden its text is set but not
            // visible.
            hideLockAppIfUnsupported();

            return;
        }

        // On every non-MIUI device the sectioned layout is hidden and only specificHelpText
        // carries the notes.
        helperLayout.setVisibility(View.GONE);

        content += deviceNotes;
        setHtmlText(specificHelpText, content);
    }

    // Shows the part of the notes between the start and end marks
    public final void setSectionText(String deviceNotes, String startMark, String endMark, TextView details)
    {
        // A null view or notes string, or notes without the start mark, leaves the view unchanged.
        if (details == null || deviceNotes == null || !deviceNotes.contains(startMark))
        {
            return;
        }

        // String.split treats the mark as a regex, and these marks hold only letters, underscores
        // and angle brackets or slashes, so they match literally. For "a<MI_LOCK>b</MI_LOCK>c",
        // splits is ["a", "b</MI_LOCK>c"], and the next line yields "b". Without an end mark, all
        // text after the first start mark is used.
        String[] splits = deviceNotes.split(startMark);
        String section = splits[1].split(endMark)[0];
        setHtmlText(details, section);
    }

    public final void hideLockAppIfUnsupported()
    {
        // Both the description and its button go, so no orphan button remains in the helper
        // layout.
        if (CalendarUtils.shouldHideLockApp())
        {
            lockAppDesc.setVisibility(View.GONE);
            lockAppButton.setVisibility(View.GONE);
        }
    }

    public final void setHtmlText(TextView textView, String htmlText)
    {
        if (textView != null)
        {
            // FROM_HTML_MODE_COMPACT separates block elements with single line breaks rather than
            // blank lines.
            textView.setText(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_COMPACT));
        }
    }


    /**
     * Runs during onCreate before the first layout pass, so setting the gravity fields directly
     * takes effect without requesting a new layout.
     */
    public final void alignButtonsStart()
    {
        try
        {
            // Buttons are moved to the left only in full-screen mode; otherwise the layout's own
            // gravity stays.
            boolean isShowAsFullScreen = CalendarUtils.isShowAsFullScreen(this);

            if (isShowAsFullScreen)
            {
                ((LinearLayout.LayoutParams) autoStartButton.getLayoutParams()).gravity = Gravity.LEFT;
                ((LinearLayout.LayoutParams) protectedButton.getLayoutParams()).gravity = Gravity.LEFT;
                ((LinearLayout.LayoutParams) lockAppButton.getLayoutParams()).gravity = Gravity.LEFT;
                ((LinearLayout.LayoutParams) extraWindowButton.getLayoutParams()).gravity = Gravity.LEFT;
            }

        }
        catch (Exception ex)
        {
            // A failed cast, if a button's parent is not a LinearLayout, is only printed, so the
            // screen still opens with default alignment.
            ex.printStackTrace();
        }
    }

    /**
     * Three buttons hand off to helper classes that open system settings, while the lock button
     * stays in this activity and shows a picture dialog.
     */
    public final void setButtonClickListeners()
    {
        autoStartButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AutoStartSettings.open(SystemSpecialConfigActivity.this);
            }
        });

        protectedButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ProtectedAppSettings.open(SystemSpecialConfigActivity.this);
            }
        });

        extraWindowButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CalendarUtils.openExtraPermissionSettings(SystemSpecialConfigActivity.this);
            }
        });

        lockAppButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showLockAppDialog();
            }
        });
    }

    public final void showLockAppDialog()
    {
        String title = this.getString(R.string.mi_lockapp);
        String ok = this.getString(R.string.ok);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflating with a null root means layout attributes on the dialog layout's root element
        // are not applied to promptView.
        View promptView = inflater.inflate(R.layout.dialog_mi_lock_app, null);

        ImageView miImage = promptView.findViewById(R.id.image);

        // Uses the same lang_code test as isah, so the image language matches the notes text.
        if (this.getString(R.string.lang_code).equals("cn"))
        {
            miImage.setImageResource(R.drawable.new_calendar_mi_config_sc_resize);
        }
        else
        {
            miImage.setImageResource(R.drawable.new_calendar_mi_config_tc_resize);
        }

        // The empty Runnable means pressing OK runs no extra code here beyond what
        // showCustomViewDialog does itself.
        CalendarUtils.showCustomViewDialog(
                this, title, ok, new Runnable()
                {
                    @Override
                    public void run()
                    {
                    }
                }, promptView
        );
    }

    @Override
    public void onCreate(@Nullable Bundle b)
    {
        super.onCreate(b);

        // Called before prepareActionBar and changeAppearance so activity-wide setup is in place
        // before the action bar is styled and the content view is set.
        CalendarUtils.prepareActivity(this, this);

        prepareActionBar();

        changeAppearance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId())
        {
            // The up arrow enabled in prepareActionBar closes this screen instead of navigating to
            // a parent.
            case android.R.id.home:
            {
                finish();
                break;
            }
        }

        // The super result is returned for every item, including home after finish has been
        // called.
        return super.onOptionsItemSelected(item);
    }


}
