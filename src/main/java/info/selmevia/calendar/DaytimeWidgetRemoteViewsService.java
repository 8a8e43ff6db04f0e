/*
 * Gives collection widgets a new DaytimeWidgetFactory on each call, built from the application
 * context and the binding intent.
 */
package info.selmevia.calendar;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class DaytimeWidgetRemoteViewsService extends RemoteViewsService {
	
    @Override
    public RemoteViewsFactory onGetViewFactory(final Intent intent) {
        
    	final DaytimeWidgetFactory factory = new DaytimeWidgetFactory(getApplicationContext(), intent);
    	
        return factory;
    }

}
