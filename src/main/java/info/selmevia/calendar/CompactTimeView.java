/*
 * Shows a time string with an optional prefix label, using two text views inflated from the
 * compact_time layout and added as this layout's child. init must run first: it stores the context
 * and compact flag and inflates the views, which the other setters then dereference. setTimes
 * stores both texts and updates the views. refresh later marks the view ready and reapplies the
 * stored texts, so an empty prefix switches from GONE to INVISIBLE.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CompactTimeView extends LinearLayout
{
	public Context context			= null;
	public String prefix			= null;
	public String time				= null;
	public TextView prefixView		= null;
	public TextView timeView		= null;

    public View rootView			= null;
    public LayoutInflater inflater	= null;
	
    public boolean lightFont		= false;
    
    /**
     * Set by refresh. It decides whether an empty prefix collapses (GONE, before ready) or keeps
     * its space (INVISIBLE, after).
     */
    public boolean ready			= false;
    
    public boolean compact			= false;
    
	public CompactTimeView(Context context) {
		super(context);
	}
	
	public CompactTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public final void applyPadding(Context ctx)
	{
		// The negative value pulls lines closer together; the int cast truncates toward zero, so a
		// converted -4.5 px becomes -4.
		int spacing = (int)CalendarUtils.dpToPx(ctx, -3.0f);
		
        timeView.setLineSpacing(spacing, 1);
        // The top padding uses the same negative offset, shifting the time text upward; left,
        // right and bottom copy the prefix view's padding.
        timeView.setPadding(
        		prefixView.getPaddingLeft(),
        		spacing,
        		prefixView.getPaddingRight(),
        		prefixView.getPaddingBottom()
        		);
	}
	
    public final void inflateViews() {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's layout_ attributes are not applied; addView below
        // attaches it with default LinearLayout parameters.
        rootView = inflater.inflate(R.layout.compact_time, null);

        prefixView	= (TextView)rootView.findViewById(R.id.tvPrefix);
        timeView	= (TextView)rootView.findViewById(R.id.tvTime);
        
		if (compact)
		{
	        if (lightFont)
	        {
	            timeView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
	        }
	        else
	        {
	        	// Replaces whatever face the layout set with the default family in normal style.
	        	timeView.setTypeface(null, Typeface.NORMAL);
	        }
		}
        
        addView(rootView);
    }
	
    public void disableFontPadding() {
    	if (prefixView != null)
    		prefixView.setIncludeFontPadding(false);
    	if (timeView != null)
    		timeView.setIncludeFontPadding(false);
    }
	
	public String getPrefix() {
		// Never returns null: a null or empty prefix yields "".
		return !TextUtils.isEmpty(prefix) ? prefix : "";
	}
	
	public String getTime() {
		return !TextUtils.isEmpty(time) ? time : "";
	}
	
	public void init(Context ctx, boolean compact) {
		this.context = ctx;
		this.compact = compact;
		
		inflateViews();
		
		if (!this.compact) {
			applyPadding(ctx);
		}		
	}
	
	public void refresh()
	{
		this.ready = true;
		// With both texts empty, only the ready flag changes and the views keep their current
		// state.
		if (TextUtils.isEmpty(this.prefix) && TextUtils.isEmpty(this.time))
			return;
		
		setTimes(this.prefix, this.time);
	}
	
	public void setTextColors(int prefixColor, int timeColor)
	{
		if (prefixView != null)
		{
	    	prefixView.setTextColor(prefixColor);
	    	timeView.setTextColor(timeColor);
		}
	}
	
	
    public void setTextScales(double prefixScale, double timeScale)
    {
    	if (prefixView != null)
    	{
        	// Sizes are read in pixels and converted to sp because setTextSize without a unit
        	// takes sp. Each call starts from the size already set, so repeated calls compound.
        	double prefixSize = CalendarUtils.pxToSp(context, prefixView.getTextSize());
        	double timeSize = CalendarUtils.pxToSp(context, timeView.getTextSize());
        	
        	
        	prefixSize *= prefixScale;
        	timeSize *= timeScale;
        	
        	// Truncated to whole sp: for example, 14 sp × 1.3 = 18.2 becomes 18.
        	prefixView.setTextSize((int)prefixSize);
        	timeView.setTextSize((int)timeSize);
    	}
    }
	
	public void setTimes(String prefix, String time)
	{
		this.prefix = prefix;
		this.time = time;
		
		if (prefix == null || prefix.equals(""))
		{
			// Before refresh, an empty prefix is GONE and takes no room; after refresh it is
			// INVISIBLE and still occupies its space.
			if (ready)
			{
				prefixView.setVisibility(View.INVISIBLE);
			}
			else
			{
				prefixView.setVisibility(View.GONE);
			}
		}
		else
		{
			prefixView.setText(prefix);
			prefixView.setVisibility(View.VISIBLE);
		}
		
		timeView.setText(time);
	}



}
