/*
 * Shows a modal icon picker with four category tabs, built as an AlertDialog around an inflated
 * layout whose content frame holds one IconPickerView at a time. Callers create it through
 * newInstance or configure, which store title, icon index, columns and size in the fragment
 * arguments that onCreate reads back. onCreateDialog wires the tab buttons, calls showPage for the
 * current tab and builds the dialog. Every later tab click or swipe also goes through showPage,
 * which refreshes the lock message, the bold tab and the picker view. The chosen icon ends up in
 * mIconIndex, and the dismiss callback reports completion.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.safedk.android.utils.Logger;

public class IconPickerDialog extends DialogFragment
{
    /**
     * Tab numbers run 1 to 4; only the first two have named constants, and tabs 3 and 4 are passed
     * as plain literals throughout.
     */
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    /**
     * Keys of the argument Bundle written by putArguments and read back in onCreate.
     */
    public static final String ARG_TITLE_ID = "title_id";
    public static final String ARG_COLUMNS = "columns";
    public static final String ARG_SIZE = "size";
    public static final String ARG_ICON_INDEX = "icon_index";

    public Context mContext = null;
    public int mTitleResId = R.string.color_picker_default_title;
    public int mColumns, mSize;
    public int mIconCount;
    public int[] mColors = null;
    /**
     * -1 when no icon is chosen or after Reset on an unlocked tab; otherwise the index last
     * reported by the picker view.
     */
    public int mIconIndex = -1;
    public View mRootView;
    public AlertDialog mDialog;
    /**
     * Current tab, 1 to 4; it starts on tab 2, so the first page shown is the second category.
     */
    public int mCurrentType = TYPE_TWO;
    public FragmentManager mFragmentManager;
    public Fragment mTabFragment1;
    public Fragment mTabFragment2;
    public Fragment mTabFragment3;
    public Fragment mTabFragment4;
    public Button mType1Button;
    public Button mType2Button;
    public Button mType3Button;
    public Button mType4Button;
    public Callback mDismissListener;
    public IconPickerView.OnIconSelectedListener mPickListener;
    public TextView mUnlockMessage;
    
    public IconPickerDialog()
    {
        super();
    }

    /**
     * Stores the settings as fragment arguments, so they survive the fragment being recreated and
     * are loaded in onCreate.
     */
    public static IconPickerDialog newInstance(int titleResId, int iconIndex, int columns, int size)
    {
        IconPickerDialog iconDialog = new IconPickerDialog();
        iconDialog.putArguments(titleResId, iconIndex, columns, size);
        return iconDialog;
    }
    
    /**
     * Creates one IconTypeFragment per tab; called from onCreate and again by refreshTabFragments,
     * which replaces all four references.
     */
    private void loadTabFragments()
    {
        mTabFragment1 = IconTypeFragment.newInstance(TYPE_ONE);
        mTabFragment2 = IconTypeFragment.newInstance(TYPE_TWO);
        mTabFragment3 = IconTypeFragment.newInstance(3);
        mTabFragment4 = IconTypeFragment.newInstance(4);
    }
    
    /**
     * Looks up the four tab buttons and the unlock message in mRootView, so the layout must be
     * inflated first. The iconCategoryArr resource needs at least four entries, one label per tab,
     * or the indexing below throws.
     */
    private void bindViews()
    {

        this.mType1Button = (Button)mRootView.findViewById(R.id.btnType1);
        this.mType2Button = (Button)mRootView.findViewById(R.id.btnType2);
        this.mType3Button = (Button)mRootView.findViewById(R.id.btnType3);
        this.mType4Button = (Button)mRootView.findViewById(R.id.btnType4);
        this.mUnlockMessage = (TextView)mRootView.findViewById(R.id.tvUnlockMessage);
    
        String[] arr = getResources().getStringArray(R.array.iconCategoryArr);
        mType1Button.setText(arr[0]);
        mType2Button.setText(arr[1]);
        mType3Button.setText(arr[2]);
        mType4Button.setText(arr[3]);
    
        bindTypeButton(mType1Button, TYPE_ONE);
        bindTypeButton(mType2Button, TYPE_TWO);
        bindTypeButton(mType3Button, 3);
        bindTypeButton(mType4Button, 4);
    }
    
    /**
     * Does the same as the factory on an existing instance; it replaces the whole argument Bundle,
     * so it only takes effect if called before onCreate reads it.
     */
    public void configure(int titleResId, int iconIndex, int columns, int size)
    {
        putArguments(titleResId, iconIndex, columns, size);
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState)
    {
        Context context = getActivity();
        context.getPackageName();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        mRootView = inflater.inflate(R.layout.icon_picker_dialog, null);

        // The negative button only closes the dialog and leaves mIconIndex as it was.
        DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which)
            {
                mDialog.dismiss();
            }
        };

        // The positive button reads Reset on unlocked tabs and Buy on locked ones (see
        // updateUnlockState). Reset clears mIconIndex to -1 before dismissing. On tab 3 or 4
        // without the full purchase, it opens UpgradeActivity instead and leaves the index
        // unchanged.
        DialogInterface.OnClickListener onReset = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which)
            {
                if (Settings.buyFullIcon){
                    mIconIndex = -1;
                    mDialog.dismiss();
                }else{ // if not buy
                    if (mCurrentType == 1 || mCurrentType == 2){
                        mIconIndex = -1;
                        mDialog.dismiss();
                    }else{
                        Intent intent = new Intent();
                        intent.setClass(mContext, UpgradeActivity.class);
                        safeStartActivity(IconPickerDialog.this, intent);
                        mDialog.dismiss();
                    }
                    

                }

            }
        };

        ////////////////////////////////////////////
        bindViews();
        // Needs bindViews first, because showPage and updateUnlockState use the buttons and the
        // message view it finds.
        showPage(mCurrentType);

        ////////////////////////////////////////////

        AlertDialog dialog;
        if (mIconIndex != -1){
            CalendarUtils.loadDrawable(context, R.drawable.ico1);
        }
        this.updateUnlockState();
        dialog = new AlertDialog.Builder(context)
                .setView(mRootView)
                .setNegativeButton(getActivity().getString(R.string.cancel), onCancel)
                .setPositiveButton(getActivity().getString(R.string.reset), onReset)
                .create();

        // mDialog is only set here, so until now the Buy/Reset relabelling in updateUnlockState is
        // skipped by its null check or caught inside setResetButton.
        mDialog = dialog;

        return dialog;
    }

    /**
     * Logs a fixed debug line through the imported Logger, then starts the activity from the given
     * fragment; a null intent is ignored.
     */
    public static void safeStartActivity(Fragment fragment, Intent intent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }

    public final void refreshTabFragments()
    {
        loadTabFragments();
    }
    
    /**
     * Syncs the unlock message and the positive button with Settings.buyFullIcon and mCurrentType.
     * When bought, the message says unlocked in light grey and the button says Reset; in Japanese
     * the message is hidden and the content frame gets 20dp of bottom padding instead. When not
     * bought, tabs 3 and 4 show the locked message and the Buy label once mDialog exists, while
     * tabs 1 and 2 hide the message and keep Reset.
     */
    public final void updateUnlockState()
    {
        if (Settings.buyFullIcon){
            if (mContext != null){
                mUnlockMessage.setText(mContext.getString(R.string.icon_unlocked));
                mUnlockMessage.setTextColor(Color.LTGRAY);
                mUnlockMessage.setVisibility(View.VISIBLE);
    
                if (Settings.isJapanese)
                {
                    mUnlockMessage.setVisibility(View.GONE);

                    FrameLayout frame = (FrameLayout)mRootView.findViewById(R.id.contentFrame);
                    frame.setPadding(frame.getPaddingLeft(), frame.getPaddingTop(),
                            frame.getPaddingRight(), (int)CalendarUtils.dpToPx(mContext, 20.0F));
                }
            }else{
                mUnlockMessage.setVisibility(View.GONE);
            }
            
    
            setResetButton();
        }else{ // if not buy
            if (mContext != null){
                mUnlockMessage.setText(mContext.getString(R.string.this_page_icon_locked));
            }
            
            if (mCurrentType == 3 || mCurrentType == 4){
                if (mDialog != null){
                    mUnlockMessage.setVisibility(View.VISIBLE);
                    setBuyButton();
                }
            }else{
                mUnlockMessage.setVisibility(View.GONE);
                setResetButton();
            }

        }
        
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken here, before onCreateDialog, because updateUnlockState and the picker listeners
        // read mContext.
        mContext = this.getActivity();
        
        // Without arguments the defaults stay: the default picker title, zero columns and size,
        // and icon index -1.
        if( getArguments() != null){
            mTitleResId = getArguments().getInt(ARG_TITLE_ID);
            mColumns = getArguments().getInt(ARG_COLUMNS);
            mSize = getArguments().getInt(ARG_SIZE);
            mIconIndex = getArguments().getInt(ARG_ICON_INDEX);
        }


        loadTabFragments();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (this.mDismissListener != null) {
            this.mDismissListener.onFinished();
        }
    }
    
    /**
     * Relabels the positive button back to Reset in normal weight; any exception, such as no
     * dialog or button yet, is only printed.
     */
    public final void setResetButton(){
        try{
            Button btn = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btn.setText(R.string.reset);
            btn.setTypeface(null, Typeface.NORMAL);
            btn.invalidate();
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public void putArguments(int titleResId, int iconIndex, int columns, int size)
    {
        final Bundle args = new Bundle();
        args.putInt(ARG_TITLE_ID, titleResId);
        args.putInt(ARG_COLUMNS, columns);
        args.putInt(ARG_SIZE, size);
        args.putInt(ARG_ICON_INDEX, iconIndex);

        this.setArguments(args);
    }
    
    /**
     * Bolds the tab button for currentType and un-bolds the others; any value other than 1, 2 or 3
     * bolds the fourth tab.
     */
    public final void highlightTab(int currentType)
    {
        try{
            if (currentType == 1){
                mType1Button.setTypeface(null, Typeface.BOLD);
                mType2Button.setTypeface(null, Typeface.NORMAL);
                mType3Button.setTypeface(null, Typeface.NORMAL);
                mType4Button.setTypeface(null, Typeface.NORMAL);
            }else if (currentType == 2){
                mType1Button.setTypeface(null, Typeface.NORMAL);
                mType2Button.setTypeface(null, Typeface.BOLD);
                mType3Button.setTypeface(null, Typeface.NORMAL);
                mType4Button.setTypeface(null, Typeface.NORMAL);
            }else if (currentType == 3){
                mType1Button.setTypeface(null, Typeface.NORMAL);
                mType2Button.setTypeface(null, Typeface.NORMAL);
                mType3Button.setTypeface(null, Typeface.BOLD);
                mType4Button.setTypeface(null, Typeface.NORMAL);
            }else{
                mType1Button.setTypeface(null, Typeface.NORMAL);
                mType2Button.setTypeface(null, Typeface.NORMAL);
                mType3Button.setTypeface(null, Typeface.NORMAL);
                mType4Button.setTypeface(null, Typeface.BOLD);
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Relabels the positive button to Buy in bold; failures are only printed, as in
     * setResetButton.
     */
    public final void setBuyButton(){
        try{
            Button btn = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btn.setText(R.string.buy);
            btn.setTypeface(null, Typeface.BOLD);
            btn.invalidate();
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Switches to the given tab: stores it, refreshes the lock state and tab styles, then builds a
     * fresh IconPickerView for that type. Listeners are set on each new view, so nothing from the
     * previous page stays attached.
     */
    public final void showPage(int type)
    {
        mCurrentType = type;
        updateUnlockState();
        highlightTab(type);

        ///////////////////
        IconPickerView pickerView = new IconPickerView(getActivity(), type);
        pickerView.init(getActivity(), 5, 0);
        pickerView.iconSelectedListener = new IconPickerView.OnIconSelectedListener()
        {
            @Override
            public void onIconSelected(final int iconIndex) {
                mIconIndex = iconIndex;
                // When a dialog exists, dismiss() leads to onDismiss, which fires the callback
                // itself. This check keeps the callback from firing twice and still reports
                // completion when there is no dialog.
                if (mDismissListener != null && getDialog() == null) {
                    mDismissListener.onFinished();
                }
                IconPickerDialog.this.dismiss();
            }
        };
        pickerView.iconClickListener = new IconPickerView.OnIconClickListener()
        {
            @Override
            public void onIconClick() {
                if (mUnlockMessage != null){
                    // Draws attention to the message only while it is showing, which is on a
                    // locked tab or with the unlocked notice.
                    if (mUnlockMessage.getVisibility() == View.VISIBLE){
                        CalendarUtils.animateView(mContext, mUnlockMessage);
                    }

                    if (Settings.isJapanese){
    
                    }
                }
            }
        };
        pickerView.swipeNextListener = new IconPickerView.OnSwipeNextListener()
        {
            @Override
            public void onSwipeNext() {
                // Moves one tab right, stopping at NoteIdRegistry.groupCount; for example, with a
                // count of 4 a swipe on tab 4 does nothing.
                if (mCurrentType < NoteIdRegistry.groupCount){
                    mCurrentType++;
                    showPage(mCurrentType);
                }
            }
        };
        pickerView.swipePrevListener = new IconPickerView.OnSwipePrevListener()
        {
            @Override
            public void onSwipePrev() {
                // Moves one tab left, stopping at tab 1.
                if (mCurrentType > 1){
                    mCurrentType--;
                    showPage(mCurrentType);
                }
            }
        };
    
        FrameLayout content = (FrameLayout)mRootView.findViewById(R.id.contentFrame);
        // Clears the previous page first, so the frame holds exactly one picker view.
        content.removeAllViews();
        content.addView(pickerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The callback runs when the dialog is dismissed, or when an icon is picked while no dialog
     * exists.
     */
    public void setDismissListener(Callback callback) {
        this.mDismissListener = callback;
    }

    public interface Callback {
        void onFinished();
    }
    
    /**
     * Each tab button calls showPage with its own fixed tab number.
     */
    public final void bindTypeButton(Button button, final int type){
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showPage(type);
            }
        });
    }
}
