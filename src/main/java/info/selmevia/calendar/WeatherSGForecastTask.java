/*
 * Fetches a four-day forecast as JSON on a background thread when forced, or when the newest
 * stored English record is missing or older than eight hours. It then saves the result and hands
 * it to the UI on the main thread. doInBackground reads the WeatherSgDbHelper cache to decide,
 * then downloads and parses the feed. onPostExecute saves the result, notifies MainActivity,
 * updates the optional WeatherSGActivity and then calls the shared listener. A null result only
 * hides the activity's loading state and shows a toast.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class WeatherSGForecastTask extends AsyncTask<Void, Void, JSONObject> {

	public static final String FORECAST_URL = "https://api.data.gov.sg/v1/environment/4-day-weather-forecast";
	
	public DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public Context context;
	public boolean forceRefresh;

	public long startTime = 0;
	
	public WeatherSGActivity activity;
	
	public WeatherSGForecastTask(Context context, boolean forceRefresh, WeatherSGActivity activity) {
		this.context = context;
		this.forceRefresh = forceRefresh;
		
		// The clock starts at construction, so the logged time also includes any wait before the
		// task ran.
		startTime = System.currentTimeMillis();
		
		this.activity = activity;
	}

	@Override
	public JSONObject doInBackground(Void... params) {
		WeatherSgDbHelper wDb = new WeatherSgDbHelper(context);
		boolean isExpired = false;
		
		try {
			CalendarService.initDateFormats(context, false);
			
			// check validity of the data of database
			WeatherSgRecord record = wDb.getLatestRecordByTypeAndLang("en");
			if (record == null) {
				// nothing stored yet
				isExpired = true;
			} else {		
				try {
					// createDate is parsed in the default time zone; if it cannot be parsed,
					// isExpired stays false and the stored record counts as fresh.
					Date d = dateFormat.parse(record.createDate);
					Calendar c = Calendar.getInstance();
					c.setTime(d);
					c.add(Calendar.HOUR_OF_DAY, 8); // consider it is expired if after 8 hours
					
					Calendar now = Calendar.getInstance();
					// Example: a record created at 09:00:00 expires at 17:00:00; at 17:00:01 now
					// is after it and the record is expired, while at exactly 17:00:00 it is not.
					if (now.after(c)) {
						isExpired = true;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				if (isExpired) {
					// mark the result has been processed
					record.expiredNum = 1;
					wDb.updateRecord(record);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			wDb.close();
		}
		
		// The condition reduces to forceRefresh or isExpired, gated on the network; with no
		// network, or with a fresh cache and no force, the method returns null.
		if ((((!forceRefresh) && isExpired) || (forceRefresh)) && CalendarUtils.isNetworkAvailable(context)) {
			
			BufferedReader in  = null;
	        try {
	        	URL url = new URL(CalendarUtils.weatherFeedUrl(FORECAST_URL));
	        	URLConnection yc = url.openConnection();
	        	in = new BufferedReader(
	        							new InputStreamReader(
	        							yc.getInputStream()));
	        	
	        	StringBuffer sb = new StringBuffer();
	        	String inputLine = null;
                // Lines are joined without separators, which JSON parsing accepts because line
                // breaks are only whitespace there.
                while ((inputLine = in.readLine()) != null)  
                	sb.append(inputLine);
                
                // transfer data into a remote forecast object
                String rawRemoteData = sb.toString();	        				
	        				
				JSONObject jsonObject = new JSONObject(rawRemoteData);
	        	
	        	// The finally block still closes the reader before this value reaches
	        	// onPostExecute.
	        	return jsonObject;
	        } catch (Exception ex) {
	        } finally {
	            try {
	                if(in!=null) {
	                    in.close();
	                }
                } catch (IOException e) {
	               e.printStackTrace();
                }
	        }
		}
		
       return null;
	}
	
	@Override
    public void onPostExecute(JSONObject aJsonObject) {
		if (aJsonObject != null) {			
			// Runs on the main thread; the JSON is non-null here, so saving fails only for a null
			// context, and then nothing else is notified.
			if (!saveForecast(aJsonObject)) {
				Log.d("calendar", "*** API failed (SG weather forecast)");
				
				return;
			}
			
			// The new row is already stored when MainActivity, the activity and the listener are
			// told, in that order.
			MainActivity.onWeatherUpdated(context);
			
			if (startTime != 0) {
				long diffTime = System.currentTimeMillis() - startTime;
				Log.d("calendar", "*** API Time taken (SG weather forecast):" + diffTime + "ms");
			}
			
			finishActivityUpdate();

			deliverForecast(aJsonObject);
			
		} else {
			Log.d("calendar", "*** API no result (SG weather forecast)");
			
			if (activity != null) {
				activity.hideLoading();
				activity.showDownloadFailedToast();
			}
		}
    }
	
	public final void deliverForecast(JSONObject aJsonObject) {
		try {
			// Delivery happens only while the main activity exists and is not finishing; an
			// exception from the listener is caught and printed.
			if (App.mainActivity == null){
				return;
			}
			if (App.mainActivity.isFinishing()){
				return;
			}
			if (aJsonObject == null) {
				return;
			}
			
			if (AppSettings.sgWeatherListener != null) {
				AppSettings.sgWeatherListener.onSGWeatherLoaded(aJsonObject);
			} 
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public final void finishActivityUpdate() {
		if (activity != null) {
			activity.hideLoading();
			activity.refreshWeather();
		}
	}

	public final boolean saveForecast(JSONObject jsonObject) {
		// Returns false only for a null context or null JSON.
		if (context != null && jsonObject != null) {
			WeatherSgDbHelper wDb = new WeatherSgDbHelper(context);
			
			try {
				String data = jsonObject.toString();
				
				String now = CalendarUtils.formatDateTime(new Date());
				
				WeatherSgRecord newRecord = new WeatherSgRecord(0);
				newRecord.json = data;
				
				newRecord.lang = "en";
				newRecord.typeNum = 1L;
				newRecord.queryDate = now;
				newRecord.expiredNum = 0L;
				newRecord.xml = "";
				newRecord.modifyDate = "DATETIME('now','localtime')";
				 
				// The id that insertRecord returns is kept and every other row is deleted, so the
				// new record is the cache that doInBackground reads next time.
				wDb.deleteAllExceptId(wDb.insertRecord(newRecord));
				wDb.close();
				
			} catch (Exception e) {
				// a failed save is ignored; the result is still reported as saved
			} finally {
				wDb.close();
			}
			
			return true;
		}
		
		return false;
	}
}
