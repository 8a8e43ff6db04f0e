/*
 * Shows a dialog where the user picks background colors for calendar day boxes: today, Sunday,
 * Saturday, weekdays and the selected box. onCreate stores the host activity in context and loads
 * preferences. onCreateView then inflates the layout and calls initToolbarAndButtons, which wires
 * the OK and Reset buttons and finally calls initSpinners. initSpinners loads the color string
 * arrays into static CalendarService fields, builds the adapters, preselects each spinner from the
 * static Settings indices and writes every new choice straight back through the Settings setters.
 * There is no separate save step: OK only dismisses the dialog.
 */
package info.selmevia.calendar;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

public class CalendarBoxConfigDialog extends DialogFragment 
{
	public Toolbar toolbar;
	public View rootView;
	
	/**
	 * colorAdapter is shared by the today, Sunday, Saturday and weekday spinners, so those four
	 * offer the same list and the same index meanings; selectedColorAdapter backs only the
	 * selected-box spinner and has its own array.
	 */
	public ColorSpinnerAdapter colorAdapter;
	public ColorSpinnerAdapter selectedColorAdapter;
	
	/**
	 * Host activity, set in onCreate; the Settings calls and both adapters use it, so views must
	 * not be built before onCreate has run.
	 */
	public Context context = null;
	
	public Spinner todayColorSpinner, sundayColorSpinner, satColorSpinner, weekdayColorSpinner;
	public Spinner selectedColorSpinner;
	
	public Button okButton;
	public Button resetButton;
	
	public final void loadArguments() 
	{
	    getArguments();
	}
	
	public final void releaseViews()
	{
		
	}
	
	public final void initToolbarAndButtons()
	{
		// Hides the dialog's own title bar so only the layout's toolbar shows; a window feature
		// has to be requested before content is set on the dialog, which is why this runs during
		// onCreateView.
		this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
		
		// Only the toolbar is null-checked; the buttons and spinners are used without checks, so
		// calendar_box_config must contain those ids.
		if (toolbar != null)
	  	{
	  		toolbar.setTitle(context.getString(R.string.calendar_box_color_config_title));	  
	  	}	
		
		resetButton = (Button)rootView.findViewById(R.id.btnReset);
		okButton = (Button)rootView.findViewById(R.id.btnOk);
		
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nothing is saved here because each spinner listener has already written its
				// choice to Settings.
				dismiss();
			}
		});
		
		resetButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Writes fixed default indices, with the Saturday default depending on
				// Settings.isJapanese, then reselects the spinners from the static Settings
				// fields, which relies on the setters having updated those fields.
				Settings.getInstance(getOwnerContext(CalendarBoxConfigDialog.this)).setTodayBgColorIndex(2);
				Settings.getInstance(context).setSundayBgColorIndex(0);
				
				if (Settings.isJapanese)
					Settings.getInstance(context).setSaturdayBgColorIndex(10);
				else
					Settings.getInstance(context).setSaturdayBgColorIndex(1);
				
				Settings.getInstance(context).setWeekdayBgColorIndex(22);
				Settings.getInstance(context).setSelectedBoxBgColorIndex(0);
				
				// One check covers all five spinners because initSpinners assigns them together.
				if (todayColorSpinner != null)
				{
					todayColorSpinner.setSelection(Settings.todayBgColorIndex);
					sundayColorSpinner.setSelection(Settings.sundayBgColorIndex);
					satColorSpinner.setSelection(Settings.saturdayBgColorIndex);
					weekdayColorSpinner.setSelection(Settings.weekdayBgColorIndex);
					selectedColorSpinner.setSelection(Settings.selectedBoxBgColorIndex);
				}
			}
		});	
		
		// Runs last because it needs rootView and context, which are both set by the time
		// onCreateView calls this method.
		initSpinners();
	}
	
	public final void initSpinners()
	{
		todayColorSpinner = (Spinner)rootView.findViewById(R.id.spinnerTodayColor);
		sundayColorSpinner = (Spinner)rootView.findViewById(R.id.spinnerSundayColor);
		satColorSpinner = (Spinner)rootView.findViewById(R.id.spinnerSatColor);
		weekdayColorSpinner = (Spinner)rootView.findViewById(R.id.spinnerWeekdayColor);
		selectedColorSpinner = (Spinner)rootView.findViewById(R.id.spinnerSelectedColor);
		
		// The arrays land in static CalendarService fields, so other readers see them refreshed
		// every time this dialog builds its views.
		CalendarService.boxColorBgs =  getResources().getStringArray(R.array.boxColorBgArray);
		CalendarService.boxColorTexts = getResources().getStringArray(R.array.boxColorTextArray);
		CalendarService.selectedBoxColorBgs = getResources().getStringArray(R.array.selectedBoxColorBgArray);
		
	    colorAdapter = new ColorSpinnerAdapter(context, R.id.tvColorName, CalendarService.boxColorBgs, CalendarService.boxColorTexts);
	    // The selected-box adapter passes the same array as both the background and the text
	    // colors.
	    selectedColorAdapter = new ColorSpinnerAdapter(context, R.id.tvColorName, CalendarService.selectedBoxColorBgs, CalendarService.selectedBoxColorBgs);
	   
	    todayColorSpinner.setAdapter(colorAdapter);
	    sundayColorSpinner.setAdapter(colorAdapter);
	    satColorSpinner.setAdapter(colorAdapter);
	    weekdayColorSpinner.setAdapter(colorAdapter);
	    selectedColorSpinner.setAdapter(selectedColorAdapter);
	    
	    // Each stored index must fall inside its adapter's count, which is the length of the
	    // background-color array.
	    todayColorSpinner.setSelection(Settings.todayBgColorIndex);
	    sundayColorSpinner.setSelection(Settings.sundayBgColorIndex);
	    satColorSpinner.setSelection(Settings.saturdayBgColorIndex);
	    weekdayColorSpinner.setSelection(Settings.weekdayBgColorIndex);
	    selectedColorSpinner.setSelection(Settings.selectedBoxBgColorIndex);
	    
	    // Spinner also reports its initial selection on first layout, so each listener first
	    // writes back the index it was just set to, leaving the value unchanged.
	    todayColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Settings.getInstance(getOwnerContext(CalendarBoxConfigDialog.this)).setTodayBgColorIndex(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	    
	    sundayColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Settings.getInstance(getOwnerContext(CalendarBoxConfigDialog.this)).setSundayBgColorIndex(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	    
	    satColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Settings.getInstance(getOwnerContext(CalendarBoxConfigDialog.this)).setSaturdayBgColorIndex(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	    
	    weekdayColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Settings.getInstance(getOwnerContext(CalendarBoxConfigDialog.this)).setWeekdayBgColorIndex(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	    
	    selectedColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Settings.getInstance(getOwnerContext(CalendarBoxConfigDialog.this)).setSelectedBoxBgColorIndex(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
	
	/**
	 * Static accessor used by the anonymous listeners to reach the dialog's context field.
	 */
	public static Context getOwnerContext(CalendarBoxConfigDialog context)
	{
		return context.context;
	}
	
	public static Spinner getTodayColorSpinner(CalendarBoxConfigDialog context)
	{
		return context.todayColorSpinner;
	}
	
	public static Spinner getSundayColorSpinner(CalendarBoxConfigDialog context)
	{
		return context.sundayColorSpinner;
	}
	
	public static Spinner getSatColorSpinner(CalendarBoxConfigDialog context)
	{
		return context.satColorSpinner;
	}
	
	public static Spinner getWeekdayColorSpinner(CalendarBoxConfigDialog context)
	{
		return context.weekdayColorSpinner;
	}
	
	public static Spinner getSelectedColorSpinner(CalendarBoxConfigDialog context)
	{
		return context.selectedColorSpinner;
	}
	
	/**
	 * An empty Bundle is attached so getArguments returns a bundle rather than null in
	 * loadArguments.
	 */
	public static CalendarBoxConfigDialog newInstance() 
	{
		CalendarBoxConfigDialog fragment = new CalendarBoxConfigDialog();
	    Bundle args = new Bundle();
	    fragment.setArguments(args);
	    return fragment;
	}
	
	public final void startUpgradeActivity()
	{
		Intent intent = new Intent();
		intent.setClass(this.getActivity(), UpgradeActivity.class);
		startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		// Preferences are loaded here, before onCreateView, because initSpinners reads the static
		// Settings indices.
		Settings.getInstance(context).initPreferences();
		
		if(getActivity() == null)
	      dismiss();
		
		loadArguments();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.calendar_box_config, container, false);
		
		initToolbarAndButtons();
		
		return rootView;
	}
	
	/**
	 * Row data comes from the two parallel arrays rather than ArrayAdapter's own list, which is
	 * why getCount is overridden.
	 */
	public class ColorSpinnerAdapter extends ArrayAdapter<String> 
	{
		
		public Context context;
		public String[] colorValues;
		public String[] textColorValues;
		public int layoutResourceId;
	    
		public ColorSpinnerAdapter(Context context, int layoutResourceId, String[] colors, String[] textColors)
		{
			super(context, layoutResourceId);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.colorValues = colors;
			this.textColorValues = textColors;
		}
		
		@Override
		public int getCount() 
		{  
		   // A null color array yields zero rows. The text array is indexed by the same position,
		   // so it must be at least as long as the background array.
		   if (colorValues != null)
			   return colorValues.length; 
		   else
			   return 0;
		}
		   
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			// The open drop-down reuses the collapsed row, so list entries show colored swatches
			// too.
			return getView(position, convertView, parent);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View row = convertView;
			ColorRowHolder holder = null;

			// View-holder pattern: a new row is inflated and its views looked up once, and
			// recycled rows reuse the cached holder stored in the tag.
			if (row == null) 
			{
				row = View.inflate(this.getContext(), R.layout.spinner_color_select_row, null); 
				holder = new ColorRowHolder(row);

				row.setTag(holder);
			} 
			else 
			{
				holder = (ColorRowHolder) row.getTag();
			}

			String color = colorValues[position];
			String textColor = textColorValues[position];
			
			// An empty string falls back to white for the background and black for the text.
			// Otherwise Color.parseColor accepts forms like "#ff0000" (red) or "#80ff0000" and
			// throws IllegalArgumentException on anything it cannot parse.
			int bgColor = Color.WHITE;
			if (!color.equals(""))
				bgColor = Color.parseColor(color);
			
			int fontColor = Color.BLACK;
			if (!textColor.equals(""))
				fontColor = Color.parseColor(textColor);
			
			holder.colorView.setBackgroundColor(bgColor);
			holder.colorView.setTextColor(fontColor);
			// The name view shows the raw color string, with the background painted the same
			// color.
			holder.nameView.setText(color);
			holder.holderView.setBackgroundColor(bgColor);

			return row;
		}
	}
	
	/**
	 * Caches the three views of a color row so getView looks them up only when a row is first
	 * inflated.
	 */
	public static class ColorRowHolder
	    {
	    	public TextView colorView;
	    	public TextView nameView;
	    	public LinearLayout holderView;
	        
	        public ColorRowHolder(View row) 
	        {
	        	colorView = (TextView) row.findViewById(R.id.tvColor);
	        	nameView = (TextView) row.findViewById(R.id.tvColorName);
	        	holderView = (LinearLayout) row.findViewById(R.id.holderLayout);
	        }
	    }
}
