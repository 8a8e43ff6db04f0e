/*
 * Supplies DayView pages to a ViewSwitcher and reacts to events posted on each page's event bus.
 * The constructor passes the display settings to CalendarViewBase and keeps its own copies, which
 * makeView hands to every DayView it builds. makeView registers this object on the view's
 * eventBus, so the @Subscribe handlers receive add, show-date, date-change and view-event
 * requests. navigateToDate moves between dates by loading the target into the switcher's hidden
 * view and sliding it in. handleViewEvent and openEditEvent load an event by id and open the event
 * screen with request code 5, and handleAddEvent opens the add screen with request code 3.
 */
package info.selmevia.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import com.google.code.yadview.ChineseTranslator;
import com.google.code.yadview.DayViewRenderer;
import com.google.code.yadview.EventRenderer;
import com.google.code.yadview.EventResource;
import com.google.code.yadview.PublicHolidayHelper;
import com.google.code.yadview.DayView;
import com.google.code.yadview.DayViewKeyListener;
import com.google.code.yadview.DayViewEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import info.selmevia.calendar.DayViewEvents.AddEventRequest;
import info.selmevia.calendar.DayViewEvents.DateChangeEvent;
import info.selmevia.calendar.DayViewEvents.ShowDateEvent;
import info.selmevia.calendar.DayViewEvents.ViewEventRequest;
import info.selmevia.calendar.DayViewSupport.CalendarViewBase;

import java.util.Calendar;

public class CalendarPageFactory extends CalendarViewBase {
	/**
	 * Refers to the same object as activity; both are set in the constructor.
	 */
	public Context context;
	public Activity activity;
	/**
	 * The four slide animations are loaded once in the constructor and reused by every
	 * navigateToDate call.
	 */
	public Animation slideLeftIn;
	public Animation slideLeftOut;
	public Animation slideRightIn;
	public Animation slideRightOut;
	
	public boolean showWeekends;
	public boolean showLunar;
	public int firstDayOfWeek;
	public ChineseTranslator chineseTranslator;
	public PublicHolidayHelper publicHolidayHelper;
	public int daysShown;
	public int viewType;
	public int numberOfDays;

  public CalendarPageFactory(ViewSwitcher viewSwitcher,
                             EventResource eventResource,
                             int viewType,
                             Activity activity,
                             boolean showWeekends,
                             boolean showLunar,
                             int firstDayOfWeek,
                             ChineseTranslator chineseTranslator,
                             PublicHolidayHelper publicHolidayHelper,
                             int daysShown,
                             int numberOfDays) {
    super(activity, viewSwitcher, eventResource, "dayview.prefs", new CalendarEventRenderer.ActivityHolder(activity), showWeekends, showLunar, firstDayOfWeek, chineseTranslator, publicHolidayHelper, daysShown, numberOfDays);
    this.activity = activity;
    context = activity;
    this.viewType = viewType;
    this.showWeekends = showWeekends;
    this.showLunar = showLunar;
    this.chineseTranslator = chineseTranslator;
    this.publicHolidayHelper = publicHolidayHelper;
    this.firstDayOfWeek = firstDayOfWeek;
    this.daysShown = daysShown;
    this.numberOfDays = numberOfDays;
    slideLeftIn = AnimationUtils.loadAnimation(activity, R.anim.slide_left_in);
    slideLeftOut = AnimationUtils.loadAnimation(activity, R.anim.slide_left_out);
    slideRightIn = AnimationUtils.loadAnimation(activity, R.anim.slide_right_in);
    slideRightOut = AnimationUtils.loadAnimation(activity, R.anim.slide_right_out);
  }

  @Override
  public DayViewRenderer buildDayViewRenderer() {
    return new DayRenderer(getActivityHolder(), getContext());
  }

  @Override
  public EventRenderer buildEventRenderer() {
    return new CalendarEventRenderer(getContext(), getActivityHolder(), this);
  }

  /**
   * The sign of daysFromFirstDay(to) on the current view picks the case: zero shows the date in
   * place with no animation, a positive value uses the slide-left pair, and a negative value uses
   * the slide-right pair.
   */
  public final void navigateToDate(Calendar from, Calendar to) {
		if (getViewSwitcher() == null)
			return;
		// Views in the switcher come from makeView, which always builds DayView, so this cast holds.
		DayView currentView = (DayView) getViewSwitcher().getCurrentView();

		int difference = currentView.daysFromFirstDay(to);

    if (difference == 0) {
      currentView.showDate(to, false, false);
      return;
    }

    // Slide in the direction of the target date
    if (difference > 0) {
      getViewSwitcher().setInAnimation(slideLeftIn);
      getViewSwitcher().setOutAnimation(slideLeftOut);
    } else {
      getViewSwitcher().setInAnimation(slideRightIn);
      getViewSwitcher().setOutAnimation(slideRightOut);
    }

    // The hidden view receives the target date before showNext, so it already shows that date
    // while it slides in.
    DayView view = (DayView) getViewSwitcher().getNextView();
    view.showDate(to, false, false);
    view.redraw();
    getViewSwitcher().showNext();
    // Focus moves to the newly shown view so that its DayViewKeyListener, attached in makeView,
    // receives key presses.
    view.requestFocus();
    view.redraw();
    view.redraw();
  }

  public final void storeSelectedEvent(Calendar day, final CalendarEvent event) {
    MainActivity.selectedEvent = event;
	}

  /**
   * handleViewEvent passes Calendar.MONTH here, which counts January as 0.
   */
  public final void openEditEvent(long eventId, int dayOfMonth, int monthOfYear, int year) {
    Calendar start = CalendarUtils.toCalendar(dayOfMonth, monthOfYear, year);
    Calendar end = CalendarUtils.getEndCalendar(dayOfMonth, monthOfYear, year);

    CalendarEvent event = EventLoader.queryEventById(context.getContentResolver(), context, eventId, start, end);
    // When no event with this id is found within that day, nothing opens and
    // MainActivity.selectedEvent keeps its old value.
    if (event == null) {
      return;
    }

    // Stored before the activity starts, so the static field already holds the loaded event when
    // the screen launches.
    MainActivity.selectedEvent = event;

    Intent intent = new Intent();
    intent.putExtra("mode", "edit");
    intent.putExtra("eventID", eventId);
    intent.putExtra("day", dayOfMonth);
    intent.putExtra("month", monthOfYear);
    intent.putExtra("year", year);

    intent.setClass(context, ViewGCalendarEventActivity.class);

    // Request code 5 marks this screen's result in the activity's onActivityResult; handleAddEvent
    // uses 3 for the add screen.
    activity.startActivityForResult(intent, 5);
  }

	@Subscribe
	public void handleAddEvent(AddEventRequest request) {
		Intent intent = new Intent();
		intent.setClass(context, AddGCalendarEventActivity.class);
		intent.putExtra("mode", "add_dayview");
		intent.putExtra("allday", request.isAllDay());
		intent.putExtra("startmillis", request.getStartMillis());
		intent.putExtra("iconNum", -1);
    intent.putExtra("forcetime", true);
    activity.startActivityForResult(intent, 3);
	}	

	@Subscribe
	public void handleShowDateEvent(ShowDateEvent request) {
		// The requested date is passed as both arguments, so the slide direction depends only on
		// where that date falls relative to the current view.
		navigateToDate(request.getDate(), request.getDate());
	}
	
	@Subscribe
	public void handleUpdateTitleEvent(DateChangeEvent updateTitleEvent) {
		// Re-posts the same event object onto the static bus of GCalendar_DayViewActivity; if that
		// bus is null, the event is dropped.
		EventBus eventBus = GCalendar_DayViewActivity.eventBus;
		if (eventBus != null)
			eventBus.post(updateTitleEvent);
	}

	@Subscribe
	public void handleViewEvent(ViewEventRequest request) {
		DayViewEvent event = request.getEvent();
		if (event != null) {
			// Converts the request's millis in the default time zone into the day, month and year
			// that openEditEvent expects.
			Calendar day = Calendar.getInstance();
			day.setTimeInMillis(request.getTimeInMillis());
			openEditEvent(event.getId(), day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH), day.get(Calendar.YEAR));
		}		
	}	


	@Override
  public View makeView() {
		DayView view = new DayView(getContext(), getViewSwitcher(), viewType, getEventResource(), getActivityHolder(), this, showWeekends, showLunar, firstDayOfWeek, chineseTranslator, publicHolidayHelper, daysShown, numberOfDays);
    // The reference is read from Settings at the moment the view is built.
    view.dayViewSetting = Settings.dayViewSetting;
    view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT));		
		view.setOnKeyListener(new DayViewKeyListener(getContext(), view));
		// Registers this factory on the view's own bus; every view that makeView builds registers
		// it, so events from any of those views reach the handlers above.
		view.eventBus.register(this);
    activity.registerForContextMenu(view);
    return view;

	}
}
