/*
 * A linear layout holding a two-page ViewPager with a tab strip: a today card and a diary list for
 * the configured date and mode. configure must be called first. It stores the context, date, mode
 * and fragment manager that initViews and the pager adapter read, and then builds the views
 * itself. The default board tab setting is mapped to a tab index that is passed to the diary list.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Random;

public class MainEventLayout extends LinearLayout {

    public int matchedIndex = 0;
    public Context context;
    public LayoutInflater inflater;
    public int year;
    public int month;
    public int day;
    public FragmentManager fragmentManager;
    public PagerSlidingTabStrip tabStrip;
    public ViewPager viewPager;
    public View rootView;

    public int calendarMode = 0;

    /**
     * Gives each instance's pager its own id from 0 to 999998, because FragmentPagerAdapter tags
     * its fragments by the container's view id.
     */
    public int viewPagerId = new Random().nextInt(999999);

    public MainEventLayout(Context context) {
        super(context);
    }

    public MainEventLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void initViews() {

        // Relies on configure having set context before this runs.
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        rootView = inflater.inflate(R.layout.main_event_layout, null);

        addView(rootView);

        viewPager = (ViewPager)rootView.findViewById(R.id.viewpager);

        viewPager.setId(viewPagerId);

        viewPager.setAdapter(new MainPagerAdapter(fragmentManager));

        // Looked up on this layout after rootView was added. Its parent's gravity is then set so
        // the tabs sit at the right.
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tab);
        tabStrip.setViewPager(viewPager);

        // align tab to right
        LinearLayout holderView = (LinearLayout) tabStrip
                .getParent();
        holderView.setGravity(Gravity.RIGHT);
    }

    public void configure(Context context, int calendarMode, int year, int month, int day, FragmentManager fragmentManager) {
        this.context = context;
        this.year = year;
        this.month = month;
        this.day = day;
        this.calendarMode = calendarMode;

        // Maps the setting: 2 gives index 0, 1 gives 1, and 0 or any other value gives 2.
        int boardTab = AppSettings.defaultBoardTab;
        if (boardTab == 2) {
            matchedIndex = 0;
        } else if (boardTab == 1) {
            matchedIndex = 1;
        } else if (boardTab == 0) {
            matchedIndex = 2;
        } else {
            matchedIndex = 2;
        }

        this.fragmentManager = fragmentManager;

        this.initViews();
    }

    public static final int MODE_FIRST = 0;
    public static final int MODE_SECOND = 1;
    public static final int MODE_THIRD = 2;
    public static final int MODE_FOURTH = 3;
    public static final int MODE_FIFTH = 4;

    public class MainPagerAdapter extends FragmentPagerAdapter {
        public final int pageCount = 2;
        public Context context;
        public String[] pageTitles;

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
            // Gets the context via getHostContext, so configure must set it before initViews
            // creates this adapter. The array needs at least pageCount entries for getPageTitle.
            pageTitles = getHostContext(MainEventLayout.this).getResources().getStringArray(R.array.mainEventArray);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and recreate its pages on each
            // notifyDataSetChanged.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles[position];
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment result = null;

            switch (position) {
                case 0:
                    // today's card
                    result = new TodayDiaryFragment();
                    break;

                case 1:
                    // Passes the mapped tab index and the stored mode and date, read through the
                    // outer layout's static getters.
                    result = DiaryListFragment.newInstance(getTabIndex(MainEventLayout.this), getCalendarMode(MainEventLayout.this),
                            getYear(MainEventLayout.this), getMonth(MainEventLayout.this), getDay(MainEventLayout.this));

                    break;

                // Not reached while pageCount is 2, so getItem returns a fragment for both pages.
                default:
                    break;

            }

            return result;
        }
    }

    public static Context getHostContext(MainEventLayout layout) {
        return layout.context;
    }

    public static int getTabIndex(MainEventLayout layout) {
        return layout.matchedIndex;
    }

    public static int getCalendarMode(MainEventLayout layout) {
        return layout.calendarMode;
    }

    public static int getYear(MainEventLayout layout) {
        return layout.year;
    }

    public static int getMonth(MainEventLayout layout) {
        return layout.month;
    }

    public static int getDay(MainEventLayout layout) {
        return layout.day;
    }

}
