/*
 * Supplies the point widget's list views by building a PointWidgetFactory over the application
 * context and the binding intent.
 */
package info.selmevia.calendar;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class PointWidgetRemoteViewsService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new PointWidgetFactory(getApplicationContext(), intent);   
	}
}
