/*
 * Lets the user choose which calendars are watched. onCreate first reads the saved
 * semicolon-separated id list from Settings into selectedCalendars, then refreshes the EventLoader
 * calendar cache, then builds the sorted list and binds it through SyncCalendarAdapter. Each row's
 * checkbox carries its calendar id as a tag and writes its state back into the table. The save
 * menu item turns the true entries into a new id list, marks each of those calendars visible,
 * stores the list and finishes with RESULT_OK. Cancel finishes with RESULT_CANCELED and writes
 * nothing.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Lists the calendars in EventLoader.allCalendars, sorted by account name, with a checkbox per row.
 * Ticks live in selectedCalendars, keyed by calendar id as a string. Nothing is persisted until
 * the save menu item runs saveSelectedCalendars.
 */
public class GCalendarSelectActivity extends AppCompatActivity {
    /**
     * Set to this activity in onCreate. The adapter and Settings calls below read it.
     */
    public static Context			        appContext = null;
    /**
     * Static, so one EventLoader is shared by every instance; initSyncSettings creates it only
     * when null but reconfigures it on every call.
     */
    public static EventLoader              syncSettings = null;
    
    /**
     * loadCalendarList replaces this whole list. The adapter keeps the list object it was given at
     * construction, so a later reload does not reach an adapter that already exists.
     */
    public List<CalendarAccount>             calendarList = new ArrayList<CalendarAccount>();
    
    public TextView                        emptyView = null;
    public ListView                        listView = null;
    public Button                          syncButton = null;
    
    public SyncCalendarAdapter adapter = null;    
    
    // en: Hashtable<AccountID, IsSelected>
    // ch: 已選择的帳戶
    public Hashtable<String, Boolean>      selectedCalendars = new Hashtable<String, Boolean>();
    
    public static final int                REQUEST_SELECT = 99999;
     
    public static Context getAppContext() {
        return appContext;
    }
    
    /**
     * The calendar list is loaded before the adapter is created because the adapter takes the
     * calendarList reference at that moment. When the list is empty, the ListView shows emptyView
     * instead.
     */
    private void changeAppearance() {
    	
    	setContentView(R.layout.activity_select_gcalendar);
    	
    	loadCalendarList();
    	    	        	
        emptyView = findViewById(R.id.emptyView); 
        
        listView = findViewById(R.id.lvGCal);    
    	
    	listView.setEmptyView(emptyView); 
    	
    	adapter = new SyncCalendarAdapter(appContext, 0, calendarList);
    	
        listView.setAdapter(adapter);    
        
        syncButton = (Button) findViewById(R.id.btnSync);
        // The sync button opens SelectSyncedCalendarsMultiAccountActivity with a plain
        // startActivity, so no result comes back here and the list is not reloaded afterwards.
        syncButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
                intent.setClass(GCalendarSelectActivity.getAppContext(), SelectSyncedCalendarsMultiAccountActivity.class);               
                GCalendarSelectActivity.this.startActivity(intent);
			}
        	
        });
        
    }
    
    /**
     * Returns the live table, not a copy; the adapter reads and writes ticks through it.
     */
    public static Hashtable getSelectedCalendars(GCalendarSelectActivity activity) {
    	return activity.selectedCalendars;
    }
    
    /**
     * Copies every value of EventLoader.allCalendars into a fresh list, and a null allCalendars
     * leaves the list empty. Hashtable keys come back in no fixed order, which is why the list is
     * then sorted.
     */
    public final void loadCalendarList() {
    	List<CalendarAccount> eventList = new ArrayList<CalendarAccount>();	
        
    	if (EventLoader.allCalendars != null) {
    		 Enumeration<String> keys = EventLoader.allCalendars.keys();     		
         	for (; keys.hasMoreElements();) {	         		
         		String key = String.valueOf(keys.nextElement());
         		
         		eventList.add(EventLoader.allCalendars.get(key));
         	}
    	}
    	 
		// A null account name makes compareTo throw. The catch then keeps the list as it is, which
		// may be unsorted or partly sorted.
		try {
			Collections.sort(eventList,new Comparator<CalendarAccount>()
			{
				@Override
				public int compare(CalendarAccount object1, CalendarAccount object2) {						
					// String.compareTo is case-sensitive, so "Zoe" sorts before "alice" because
					// upper-case letters have lower char values.
					return object1.accountName.compareTo(object2.accountName);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		calendarList = eventList;    	
    }
    
    /**
     * Clears any refreshCallback left by an earlier user of the shared loader, attaches this
     * activity, then asks EventLoader to refresh its calendar cache before changeAppearance builds
     * the list.
     */
    public final void initSyncSettings() {
    	if (syncSettings == null) {
    		syncSettings = new EventLoader();	        	
    	}
    	syncSettings.refreshCallback = null;
    	syncSettings.appNameRes = R.string.app_name;
    	syncSettings.attachContext(appContext);
        
        EventLoader.refreshCalendarCache(appContext, true);
    }
    
    /**
     * Parses the stored list by trimming the whole string and each piece and skipping empty
     * pieces. For example, " 12; 7;;3 " splits into "12", " 7", "" and "3", which gives ids 12, 7
     * and 3. Entries are only added here, never cleared.
     */
    public final void loadSelectedCalendars() {
	    	if (selectedCalendars != null) {
			
			Settings config = Settings.getInstance(appContext);
			
			String accountList = config.getCurrentWatchAccountIdList();
			if (accountList != null) {
				String[] arrayAccountID = accountList.trim().split(";");
				
				for(int ii = 0 ; ii  != arrayAccountID.length; ++ii) {
					String id = arrayAccountID[ii].trim();
					if (!id.equals("")) {
						// en: set account as be selected.
						selectedCalendars.put(id, true);
					}
				}
			}
	     }		
    }
    
    /**
     * Only entries whose value is true are written back, so unticked calendars drop out of the
     * stored list. Unticking does not call anything to hide a calendar. Ticks 3 and 12 give "3;12"
     * or "12;3", since Hashtable enumeration order is not fixed.
     */
    public final void saveSelectedCalendars() {
    	
    	if (selectedCalendars != null) {
			
			// en: Hashtable<AccountID, IsSelected>
			// ch: 已選择的帳戶
			Hashtable<String, Boolean>	selectedItems = selectedCalendars;					
			Enumeration<String> key = selectedItems.keys();
			
			StringBuffer accountList = new StringBuffer();
			
         	for (; key.hasMoreElements();) {	         		
         		String keyStr = String.valueOf(key.nextElement());
         		
         		// The Boolean is unboxed here; every value in the table comes from put(id, true)
         		// or from a checkbox state.
         		if (selectedItems.get(keyStr)) {
         			String id = keyStr.trim();
         			accountList.append(id);
         			accountList.append(";");

			    	  	// Each key must parse as a long here. Keys come from String.valueOf of
			    	  	// CalendarAccount.id or from the stored list.
			    	  	EventLoader.setCalendarVisible(appContext, Long.parseLong(id));
         		}
         	}
         	
         	String accountListStr = accountList.toString(); 
         	// Drops the trailing separator, so "3;12;" is stored as "3;12"; a table with no true
         	// entry stores the empty string.
         	if (accountListStr.endsWith(";")) {
         		accountListStr = accountListStr.substring(0, accountListStr.length() - 1);	         		
         	}	         	
         	
         	Settings config = Settings.getInstance(appContext);
		config.setCurrentWatchAccountIdList(accountListStr);
     }		
    }
       
    /**
     * Binds CalendarAccount rows. items is the same list object passed to the constructor and is
     * indexed directly in getView.
     */
    public class SyncCalendarAdapter extends ArrayAdapter<CalendarAccount> {
    	 public int resource;
    	 public Context context;
    	 public List<CalendarAccount> items;    
    	 
    	 // set while a row is being bound, so that setChecked does not count as a user change
    	 public boolean isBinding = false;
    	 
    	 public SyncCalendarAdapter(Context context, int resource,
                 List<CalendarAccount> objects) {
    		 
             super(context, resource, objects);
             this.context = context;
             this.items = objects;
             this.resource = resource;
             
         }
    	 
    	 @Override
        public int getCount() {
        	 
    		 // A null list gives zero rows instead of throwing.
    		 if (this.items == null) {
    			 return 0;
    		 }
            return this.items.size();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// isBinding stays true while setChecked runs below. On a recycled view, the listener
        	// left from the previous row would otherwise write this row's state under the new tag.
        	this.isBinding = true;
            
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.gcal_sync_row, null);
            }
                
            RelativeLayout rootLayout = (RelativeLayout) convertView.findViewById(R.id.iconLayout);
            TextView tvIconText = (TextView) convertView.findViewById(R.id.tvIconText);
            TextView tvContent1 = (TextView) convertView.findViewById(R.id.tvContent1);
            TextView tvContent2 = (TextView) convertView.findViewById(R.id.tvContent2);
            CheckBox chkCal = (CheckBox) convertView.findViewById(R.id.chkCal);
            
            CalendarAccount object = items.get(position);  
            
            String id = String.valueOf(object.id);
            // The tag is how the checkbox listener learns which calendar its row holds. It is
            // reset on every bind because rows are recycled.
            chkCal.setTag(id);
            
        	String title = object.displayName;
            tvContent1.setText(title);
            
            if (object.accountName != null) {
            	tvContent2.setText("(" + object.accountName.replace("\n", "") + ")");
            } else {
            	tvContent2.setText("-");
            }                
                            
            // A title of two or more characters shows its first character in the icon; a null,
            // empty or one-character title shows "g".
            if (title != null && title.length() > 1) {
            	tvIconText.setText(title.substring(0, 1));
            } else {                	
            	tvIconText.setText("g");
            }
            
            rootLayout.setBackgroundColor(object.color);            	                                  	                	
            
            // containsKey guards the unboxing: a calendar with no entry in the table shows
            // unchecked.
            if (GCalendarSelectActivity.getSelectedCalendars(GCalendarSelectActivity.this).containsKey(id) && selectedCalendars.get(id)) {
          		chkCal.setChecked(true);	          		
          }
            else {
          		chkCal.setChecked(false);	          		
          }
            
            // A new listener replaces the old one on each bind. It is attached after setChecked,
            // so only the old listener sees the programmatic change, and isBinding blocks it.
            chkCal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!isBinding) {
						
						if (buttonView.getTag() != null) {
							String id = buttonView.getTag().toString();
							GCalendarSelectActivity.getSelectedCalendars(GCalendarSelectActivity.this).put(id, isChecked);
						} 
					}
				}
			});                
            this.isBinding = false;
            return convertView;  
        } 
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	// Set first because loadSelectedCalendars, initSyncSettings and the adapter all read
    	// appContext.
    	appContext = this;
    	
    	CalendarUtils.prepareActivity(this, this);

        // Ticks and the calendar cache must be ready before changeAppearance builds the list and
        // binds rows.
        loadSelectedCalendars();
        
        initSyncSettings();
        
        changeAppearance();
    	
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.select_gcal, menu);
        return true;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Both branches still fall through to super.onOptionsItemSelected after finish.
		if (id == R.id.action_cancel) {	
			setResult(RESULT_CANCELED);
			finish();
		} else if (id == R.id.action_save) {	
			// Saving comes before finish, so Settings already holds the new list when the caller
			// receives RESULT_OK.
			saveSelectedCalendars();
			
			setResult(RESULT_OK);
			finish();
		}
		
		return super.onOptionsItemSelected(item);
	}
        
    @Override
    public void onPause()
    {
        super.onPause();        
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
}
