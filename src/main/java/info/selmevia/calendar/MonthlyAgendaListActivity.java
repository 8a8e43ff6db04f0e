/*
 * Shows a scrolling list of twelve mini month calendars, running from six months before the
 * current month to five months after it. onCreate sets the layout, then setupList fills the
 * activity's months list through loadMonths and attaches MonthAgendaAdapter. The adapter reads
 * that shared list through getMonths for both its row count and each row's month and year. Each
 * row caches its child views in an AgendaRowHolder stored in the row tag. Each month's events list
 * starts empty.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MonthlyAgendaListActivity extends AppCompatActivity{
    /**
     * Filled by loadMonths in chronological order, so adapter position 0 is the earliest month.
     */
    public List<MonthEvents> months = new ArrayList<MonthEvents>();
    public MonthAgendaAdapter adapter;
    public ListView agendaList;
    public Context context;
    public static List<MonthEvents> getMonths(MonthlyAgendaListActivity activity) {
        return activity.months;
    }
    private void changeAppearance(){
        setContentView(R.layout.activity_monthly_agenda);
        agendaList = findViewById( R.id.lvMonthagenda);
        setupList();
    }
    private void loadMonths() {
        Calendar month = Calendar.getInstance();
        // For example, starting in May, stepping back six months lands on November of the previous
        // year. The twelve steps then cover November through October, and Calendar handles the
        // year rollover.
        month.add( Calendar.MONTH, -6);
        for(int i = 0; i != 12; i++) {
            MonthEvents monthEvents = new MonthEvents(0);
            // Calendar.MONTH is zero-based, so adding 1 stores months as 1 to 12, with January as
            // 1.
            int mon = month.get(Calendar.MONTH)+1;
            int year = month.get(Calendar.YEAR);
            monthEvents.month = mon;
            monthEvents.year = year;
            monthEvents.events = new ArrayList<>();
            months.add(monthEvents);
            month.add( Calendar.MONTH, 1);
        }
    }
    public final void setupList() {
        loadMonths();
        agendaList = findViewById( R.id.lvMonthagenda);
        // The adapter gets no backing items of its own. getCount and getView are overridden to
        // read the activity's months list instead.
        adapter = new MonthAgendaAdapter( context, R.layout.monthly_agenda_list_row);
        agendaList.setAdapter( adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        changeAppearance();
    }

    public static class AgendaRowHolder{
        public MiniMonthView monthView ;
        public TextView agendaText;
        public AgendaRowHolder( View row){
            monthView = row.findViewById( R.id.mmMonth);
            agendaText = row.findViewById( R.id.tvAgenda);
        }
    }

    public class MonthAgendaAdapter extends ArrayAdapter<MonthEvents> {
        public Context context;
        public int rowLayoutId;

        public MonthAgendaAdapter(Context context, int rowLayoutId) {
            super(context, rowLayoutId);
            this.context = context;
            this.rowLayoutId = rowLayoutId;
        }

        @Override
        public int getCount() {
            // A null list reports zero rows rather than throwing.
            if( getMonths( MonthlyAgendaListActivity.this) == null) return 0;
            return months.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            AgendaRowHolder holder;
            // Only a fresh row inflates and looks up its views. A recycled row reuses the holder
            // kept in its tag.
            if(row == null) {
                row = View.inflate( getContext(), rowLayoutId, null);
                holder = new AgendaRowHolder( row);
                row.setTag( holder);
            } else {
                holder = (AgendaRowHolder) row.getTag();
            }
            MonthEvents monthEvents = getMonths( MonthlyAgendaListActivity.this).get( position);
            // Only the month and year change from row to row. Every other argument is the same for
            // all rows.
            holder.monthView.renderCalendar(context, MiniMonthView.ViewMode.WEEK_USE,1, monthEvents.month, monthEvents.year, false, 9, false, false);
            return row;
        }

    }
}
