/*
 * Builds one row for each of 25 consecutive years, starting ten years before the current one, and
 * shows them in a list with the current year's row highlighted. onCreate sets the layout, then
 * changeAppearance prepares the action bar, sets the colors in init and calls setupViews.
 * setupViews loads the rows through loadRecords and attaches a RecordAdapter. Each row's animal
 * comes from AlmanacCalculator.getZodiac for a date inside that year, and its five fan names come
 * from ZodiacTable.animalNames at the index that call returns, all localized. The records list and
 * the color fields are shared with the inner adapter, which reads them in every getView, so they
 * must be set before rows are drawn.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TaisaiActivity extends AppCompatActivity {

    /**
     * Replaced wholesale by setupViews; the adapter reads this field instead of keeping its own
     * list, so a reassignment needs a new adapter, which setupViews also builds.
     */
    private List<TaisaiRecord> records = new ArrayList<TaisaiRecord>();
    /**
     * Read once when the activity is created, and compared with each row's year in getView to
     * decide the highlight.
     */
    private int currentYear = Calendar.getInstance().get(Calendar.YEAR);
    private ListView listView;
    private TextView titleView;
    private TextView yearView;
    private TextView fan1View;
    private TextView fan2View;
    private TextView fan3View;
    private TextView fan4View;
    private TextView fan5View;

    private int highlightColor;
    private int fan1Color;
    private int fan2Color;
    private int fan3Color;
    private int fan4Color;
    private int fan5Color;

    private RecordAdapter adapter;
    private Context ctx = this;

    /**
     * With the current year Y, loadRecords covers Y-10 up to Y+14: startYear is Y-10, and the loop
     * stops on reaching startYear+25.
     */
    private static final int YEARS_BACK = 10;
    private static final int YEAR_SPAN = 25;

    /**
     * Set color resources
     */
    private void init(){
        // Background for every cell of the current year's row; other rows get 0, which is fully
        // transparent.
        highlightColor = Color.parseColor("#FFF59D");

        // One text color per fan column, set on every row in getView.
        fan1Color = Color.parseColor("#F44336");
        fan2Color = Color.parseColor("#E53935");
        fan3Color = Color.parseColor("#D32F2F");
        fan4Color = Color.parseColor("#C62828");
        fan5Color = Color.parseColor("#B71C1C");
    }

    /**
     * Redraw Action Bar
     */
    private void prepareActionBar() {
        // The up arrow enabled here arrives in onOptionsItemSelected as android.R.id.home, which
        // closes the activity.
        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getString(R.string.taisai_check));
    }

    /**
     * init must run before rows are drawn, because getView reads the color fields it sets;
     * setupViews needs the layout set in onCreate for its view lookups.
     */
    private void changeAppearance(){
        prepareActionBar();

        init();

        setupViews();

    }

    /**
     * Rebuilds everything setupViews makes: a fresh record list and a new adapter on the same
     * ListView.
     */
    private void refreshViews(){
        setupViews();
    }

    private void setupViews(){
        // Loaded before the adapter is built, because the adapter's constructor passes this list
        // to ArrayAdapter.
        records = loadRecords();

        listView = (ListView)findViewById(R.id.lvTaisai);

        yearView = (TextView)findViewById(R.id.tvYear);
        fan1View = (TextView)findViewById(R.id.tvFan1);
        fan2View = (TextView)findViewById(R.id.tvFan2);
        fan3View = (TextView)findViewById(R.id.tvFan3);
        fan4View = (TextView)findViewById(R.id.tvFan4);
        fan5View = (TextView)findViewById(R.id.tvFan5);

        adapter = new RecordAdapter(ctx, R.layout.taisai_list_row);
        listView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preparation and helper setup run before setContentView, and changeAppearance runs after
        // it, since its view lookups need the inflated layout.
        CalendarUtils.prepareActivity(ctx, this);
        ActivityHelper.apply(this);

        setContentView(R.layout.activity_taisai);
        changeAppearance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home closes the screen, and the item is still passed to the superclass afterwards.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds one row's seven TextViews, found once when the row is inflated and kept in its tag, so
     * recycled rows skip the lookups.
     */
    public static class ViewHolder {
        public TextView yearView;
        public TextView animalView;
        public TextView fan1View;
        public TextView fan2View;
        public TextView fan3View;
        public TextView fan4View;
        public TextView fan5View;

        public ViewHolder(View vi){
            yearView = (TextView) vi.findViewById(R.id.tvYear);
            animalView = (TextView) vi.findViewById(R.id.tvAnimal);
            fan1View = (TextView) vi.findViewById(R.id.tvFan1);
            fan2View = (TextView) vi.findViewById(R.id.tvFan2);
            fan3View = (TextView) vi.findViewById(R.id.tvFan3);
            fan4View = (TextView) vi.findViewById(R.id.tvFan4);
            fan5View = (TextView) vi.findViewById(R.id.tvFan5);
        }
    }

    /**
     * Non-static so it can read the activity's records, colors and currentYear; getCount and
     * getView use the field, not a stored copy.
     */
    public class RecordAdapter extends ArrayAdapter<TaisaiRecord> {

        Context context;
        int layoutResourceId;

        public RecordAdapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId, records);

            this.context = context;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public int getCount() {
            // A null list counts as empty instead of failing on size.
            if (records == null) {
                return 0;
            } else {
                return records.size();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            ViewHolder holder = null;

            // A new row is inflated only when the ListView offers none to recycle; a recycled row
            // already carries its holder as its tag.
            if (row == null) {
                row = View.inflate(getContext(), layoutResourceId, null);
                holder = new ViewHolder(row);

                row.setTag(holder);
            } else {
                holder = (ViewHolder)row.getTag();
            }

            TaisaiRecord rec = records.get(position);

            holder.animalView.setText(rec.animal);
            // Concatenated into a String because setText with an int would look the value up as a
            // string resource id.
            holder.yearView.setText("" + rec.year);

            holder.fan1View.setText(rec.fan1);
            holder.fan2View.setText(rec.fan2);
            holder.fan3View.setText(rec.fan3);
            holder.fan4View.setText(rec.fan4);
            holder.fan5View.setText(rec.fan5);

            holder.fan1View.setTextColor(fan1Color);
            holder.fan2View.setTextColor(fan2Color);
            holder.fan3View.setTextColor(fan3Color);
            holder.fan4View.setTextColor(fan4Color);
            holder.fan5View.setTextColor(fan5Color);

            // Both branches set every background, because a recycled view may come from the
            // highlighted row and would otherwise keep its color.
            if (rec.year == currentYear){
                holder.yearView.setBackgroundColor(highlightColor);
                holder.animalView.setBackgroundColor(highlightColor);
                holder.fan1View.setBackgroundColor(highlightColor);
                holder.fan2View.setBackgroundColor(highlightColor);
                holder.fan3View.setBackgroundColor(highlightColor);
                holder.fan4View.setBackgroundColor(highlightColor);
                holder.fan5View.setBackgroundColor(highlightColor);
            }else{
                holder.yearView.setBackgroundColor(0);
                holder.animalView.setBackgroundColor(0);
                holder.fan1View.setBackgroundColor(0);
                holder.fan2View.setBackgroundColor(0);
                holder.fan3View.setBackgroundColor(0);
                holder.fan4View.setBackgroundColor(0);
                holder.fan5View.setBackgroundColor(0);
            }

            return row;

        }

    }

    /**
     * Each year is looked up at midnight on the first of July, a date inside that year. Any
     * exception ends the loop but is only printed, so the returned list keeps the years already
     * added and may hold fewer than 25 rows.
     */
    private List<TaisaiRecord> loadRecords(){
        List<TaisaiRecord> recs = new ArrayList<TaisaiRecord>();
        int startYear = Calendar.getInstance().get(Calendar.YEAR) - YEARS_BACK;
        int endYear = startYear + YEAR_SPAN;

        try {
            for(int year = startYear; year != endYear; year++){
                Calendar cal1 = Calendar.getInstance();
                cal1.set(Calendar.YEAR, year);

                cal1.set(Calendar.MONTH, Calendar.JULY);

                cal1.set(Calendar.DAY_OF_MONTH, 1);

                cal1.set(Calendar.HOUR_OF_DAY, 0);
                cal1.set(Calendar.MINUTE, 0);
                cal1.set(Calendar.SECOND, 0);
                cal1.set(Calendar.MILLISECOND, 0);

                TaisaiRecord rec = new TaisaiRecord();
                rec.year = year;

                NamedCounter info = AlmanacCalculator.getZodiac(cal1);

                rec.animal = CalendarUtils.localizeText(ctx, info.label);
                int yearCount = info.count;

                // The count from getZodiac indexes the table, and an index outside it throws and
                // stops loading through the catch below.
                String[] fans = ZodiacTable.animalNames[yearCount];

                // A null entry leaves the five fan fields null, but the row is still added.
                if (fans != null){
                    // The row shows localized copies; the shared table keeps its text.
                    fans = fans.clone();
                    for(int i = 0; i != fans.length; i++){
                        fans[i] = CalendarUtils.localizeText(ctx, fans[i]);
                    }

                    // The entry must hold at least five names; a shorter one throws and ends the
                    // loop.
                    rec.fan1 = fans[0];
                    rec.fan2 = fans[1];
                    rec.fan3 = fans[2];
                    rec.fan4 = fans[3];
                    rec.fan5 = fans[4];
                }

                recs.add(rec);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return recs;
    }

    /** One row: the year, its animal and the five animals it is in conflict with. */
    static class TaisaiRecord {
        int year;
        String animal, fan1, fan2, fan3, fan4, fan5;
    }
}
