/*
 * Fetches and lists the "on this day" entries for the fragment's day, month and type. newInstance
 * stores the three values in the arguments, and onCreate reads them back so a re-created fragment
 * keeps them. onCreateView binds an adapter to the shared rows list and starts load. load fetches
 * on a worker thread and hands the result to the main thread, which replaces rows, refreshes the
 * adapter and tells the listener. updateDayMonth changes the day and reloads, but only once a view
 * exists.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * One tab of TodayHistoryActivity: the "on this day" entries of one type (1-4, the tabs of
 * todayHistoryTabArray) for a day and month, read from the history server. The server's address
 * is the setting "sp_today_history_server" (default R.string.today_history_server); it answers
 * GET <address>/history?day=D&month=M&type=T with a JSON array of TodayHistoryData rows.
 */
public class TodayHistoryFragment extends Fragment {

    /**
     * The preference key that holds the server address. load reads it each time it runs, so a
     * changed address applies from the next load.
     */
    public static final String SERVER_KEY = "sp_today_history_server";

    /**
     * Called on the main thread after rows has been replaced with a fresh answer.
     */
    public interface HistoryListener {
        void onDataChanged();
    }

    private int day, month, type;
    private HistoryListener listener;
    /**
     * Owned by this fragment and shown by the adapter. It is changed only on the main thread,
     * inside load's posted runnable.
     */
    private final ArrayList<TodayHistoryData> rows = new ArrayList<>();
    private ArrayAdapter<TodayHistoryData> adapter;
    private Context appContext;

    public static TodayHistoryFragment newInstance(int day, int month, int type) {
        TodayHistoryFragment fragment = new TodayHistoryFragment();
        Bundle args = new Bundle();
        args.putInt("day", day);
        args.putInt("month", month);
        args.putInt("type", type);
        fragment.setArguments(args);
        // Also set directly, so the values hold before onCreate reads them back from the
        // arguments.
        fragment.day = day;
        fragment.month = month;
        fragment.type = type;
        return fragment;
    }

    public void setListener(HistoryListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the fields keep their defaults, which newInstance has already set.
        if (getArguments() != null) {
            day = getArguments().getInt("day");
            month = getArguments().getInt("month");
            type = getArguments().getInt("type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_today_history, container, false);
        ListView listView = (ListView) view.findViewById(R.id.lvHistory);
        // tvEmpty is shown while rows is empty, including before the first answer arrives and
        // after a failed fetch.
        listView.setEmptyView(view.findViewById(R.id.tvEmpty));
        adapter = new ArrayAdapter<TodayHistoryData>(requireContext(), R.layout.today_history_row, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when there is one and fills it with the title and content
                // of the entry at that position.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.today_history_row, parent, false);
                TodayHistoryData item = getItem(position);
                ((TextView) row.findViewById(R.id.tvTitle)).setText(item.title);
                ((TextView) row.findViewById(R.id.tvContent)).setText(item.content);
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes rows directly, because the adapter shows rows in its own
                // order.
                String link = rows.get(position).link;
                // optString gives "" for a missing link, so a row without a link does nothing when
                // tapped.
                if (link != null && !link.equals("")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                }
            }
        });
        // Kept so that load can read preferences and strings later on, and so updateDayMonth knows
        // whether the view has been made.
        appContext = requireContext().getApplicationContext();
        // The first fetch for this fragment's day, month and type.
        load();
        return view;
    }

    /** Shows another day (month 1-12). */
    public void updateDayMonth(int day, int month) {
        this.day = day;
        this.month = month;
        // Writes the new day into the arguments, so a re-created fragment shows the new day and
        // not the one it was created with.
        if (getArguments() != null) {
            getArguments().putInt("day", day);
            getArguments().putInt("month", month);
        }
        // Before onCreateView there is no context, so only the fields change. onCreateView then
        // loads with the new values.
        if (appContext != null) {
            load();
        }
    }

    private void load() {
        // Reads the address on the calling thread, before the worker starts.
        final String address = PreferenceManager.getDefaultSharedPreferences(appContext)
                .getString(SERVER_KEY, appContext.getString(R.string.today_history_server));
        // Copies the values so that the worker asks for the day it was started with, even if
        // updateDayMonth changes the fields during the fetch.
        final int d = day, m = month, t = type;
        // Each call starts its own thread, so loads can overlap. Only answers that still match the
        // shown day and month reach rows.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<TodayHistoryData> result = fetch(address, d, m, t);
                // The posted runnable runs on the main thread, which is where rows and the adapter
                // may be changed.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // an answer for a day that is no longer shown is dropped
                        if (d != day || m != month || adapter == null) {
                            return;
                        }
                        // Replaces the rows instead of appending to them, so reloading the same
                        // day does not duplicate entries.
                        rows.clear();
                        rows.addAll(result);
                        adapter.notifyDataSetChanged();
                        if (listener != null) {
                            listener.onDataChanged();
                        }
                    }
                });
            }
        }).start();
    }

    /** The server's rows for a day, month and type; empty when it cannot be reached. */
    static ArrayList<TodayHistoryData> fetch(String address, int day, int month, int type) {
        ArrayList<TodayHistoryData> result = new ArrayList<>();
        HttpURLConnection connection = null;
        try {
            // Adds a trailing slash only when one is missing, so an address with or without a
            // slash gives the same .../history?day=5&month=3&type=2 for day 5, month 3, type 2.
            String base = address.endsWith("/") ? address : address + "/";
            connection = (HttpURLConnection) new URL(base + "history?day=" + day + "&month=" + month
                    + "&type=" + type).openConnection();
            // Each timeout is 10000 ms, that is 10 seconds, so a dead server gives up after about
            // 10 s for connecting and 10 s for reading.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                // The body is read in full and decoded as UTF-8. It must be a JSON array, or
                // parsing throws and the catch below applies.
                JSONArray array = new JSONArray(new String(in.readAllBytes(), "UTF-8"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    TodayHistoryData row = new TodayHistoryData();
                    // optInt gives 0 and optString gives "" for a missing key, so a partial object
                    // still makes a row instead of failing.
                    row.idpk = o.optInt("idpk");
                    row.typeIdfk = o.optInt("typeIdfk");
                    row.dayIdfk = o.optInt("dayIdfk");
                    row.monthIdfk = o.optInt("monthIdfk");
                    row.orderNum = o.optInt("orderNum");
                    row.title = o.optString("title");
                    row.content = o.optString("content");
                    row.link = o.optString("link");
                    result.add(row);
                }
            }
        } catch (Exception e) {
            // Any failure ends up here: a bad address, a network error, an HTTP error status or
            // bad JSON. Rows parsed before the failure stay in result.
            e.printStackTrace();
        } finally {
            // Runs whether the fetch succeeded or not. connection stays null when building the URL
            // failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Never null. It is empty when nothing could be read.
        return result;
    }
}
