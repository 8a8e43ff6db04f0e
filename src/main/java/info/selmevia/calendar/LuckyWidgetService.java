/*
 * Refreshes every placed lucky-direction widget with the labels of today's fortune directions,
 * laid out on an eight-point compass. onHandleWork computes a DayFortune for the current date and
 * splits its direction code with FortuneStringParser.parseDirections into five entries. It pairs
 * each entry with one short label string and groups the labels by the compass point that entry
 * names. The groups are joined with slashes through toSlashSeparated and written to eight text
 * views in one RemoteViews sent to all instances. The job runs inside a catch-all that only prints
 * exceptions, so a failure before the final update leaves the widgets unchanged.
 */
package info.selmevia.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.app.JobIntentService;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;

public class LuckyWidgetService extends JobIntentService {

    private Context context;
    /**
     * Static, so every job in the process shares one AppWidgetManager, while powerManager is
     * looked up again for each new service instance.
     */
    private static AppWidgetManager appWidgetManager;
    private PowerManager powerManager;

    /**
     * Trims both ends and turns each remaining space into a slash, so the accumulator "A B "
     * becomes "A/B" and an empty or all-space string returns "". A space inside a label itself
     * would also become a slash.
     */
    private static String toSlashSeparated(String in) {
        String r = in.trim();

        if (r.contains(" "))
            r = r.replace(" ", "/");

        return r;
    }

    /**
     * Returns value_ when the parsed entry standardValue equals the compass code enumeratorValue,
     * otherwise "". Callers read "" as no match, so an empty label looks the same as a miss and is
     * never placed.
     */
    private static String valueIfMatch(String value_, String standardValue, String enumeratorValue) {
        String result_ = "";
        if (standardValue.equals(enumeratorValue))
            result_ = value_;

        return result_;
    }

    /**
     * Queues work under the fixed job ID 10014, which stays the same for every request to this
     * class and differs from the clock widget's 10010.
     */
    static void enqueue(Context context, Intent work) {
        JobIntentService.enqueueWork(context, LuckyWidgetService.class, 10014, work);
    }

    @Override
    protected void onHandleWork(Intent work) {
        try {
            this.context = this;

            CalendarService.initResources(context);

            if (appWidgetManager==null) {
                appWidgetManager = AppWidgetManager.getInstance(this);
            }

            if (powerManager==null) {
                powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            }
            Context context_ = context;

            if (context_ == null) {
                return;
            }

            ComponentName thisWidget = new ComponentName(context, LuckyWidget.class);
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            // While the screen is off, or when no widget of this provider is placed, the job ends
            // without building or sending anything.
            if (powerManager.isScreenOn() && allWidgetIds.length > 0) {
                // Build the widget update for today
                RemoteViews updateViews = new RemoteViews(context_.getPackageName(), R.layout.lucky_widget);

                //When user clicks on widget, go to StartActivity
                Intent intent = new Intent(context, StartActivity.class);

                // Tapping holderLayout opens StartActivity; request code 0 with
                // FLAG_UPDATE_CURRENT refreshes the same PendingIntent on each run.
                updateViews.setOnClickPendingIntent(R.id.holderLayout,
                        PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

                Calendar today = Calendar.getInstance();
                int vYear = today.get(Calendar.YEAR);
                int vMonth = today.get(Calendar.MONTH); // 0-11
                int vDay = today.get(Calendar.DAY_OF_MONTH); // 1-31

                HolidayCache.loadYear(vYear);

                // Only the directionCode of today's DayFortune is used by this widget.
                DayFortuneCalculator dc = new DayFortuneCalculator();
                DayFortune df = dc.calculate(today);

                // Collect the short labels of each fortune direction per compass point
                String n = context_.getString(R.string.fook_short);
                String e = context_.getString(R.string.hey_short);
                String s = context_.getString(R.string.choi_short);
                String w = context_.getString(R.string.qperson1_short);
                String ne = context_.getString(R.string.qperson2_short);

                // parseDirections must return at least five entries; fewer makes foro[4] throw
                // ArrayIndexOutOfBoundsException, which the outer catch prints, so no update is
                // sent. Despite their names, idxN to idxNE are not compass points: each holds
                // whatever compass code its entry names, and the trailing remarks give the label
                // it pairs with.
                String[] foro = FortuneStringParser.parseDirections(df.directionCode);
                String idxN = foro[0];//choi
                String idxE = foro[1];//fook
                String idxS = foro[2];//hey
                String idxW = foro[3];//qperson1
                String idxNE = foro[4];//qperson2

                // The eight codes the parsed entries are compared against; an entry holding any
                // other value matches none of them, and its label is dropped.
                ArrayList<String> allList = new ArrayList<String>();
                allList.add("N");
                allList.add("E");
                allList.add("S");
                allList.add("W");
                allList.add("NE");
                allList.add("NW");
                allList.add("SE");
                allList.add("SW");

                // One accumulator per compass point. Each matched label is appended with a
                // trailing space, which is turned into a slash later.
                String n1 = "";
                String e1 = "";
                String s1 = "";
                String w1 = "";
                String ne1 = "";

                String nw1 = "";
                String sw1 = "";
                String se1 = "";

                // For each compass code, the five label/entry pairs are tested in a fixed order:
                // fook_short with foro[1], choi_short with foro[0], hey_short with foro[2],
                // qperson1_short with foro[3] and qperson2_short with foro[4]. Several entries may
                // name the same point. For example, if foro[0] and foro[1] are both "E", e1
                // becomes the fook label, a space, the choi label and a space, and the view shows
                // "fook/choi" in that order.
                for (int i = 0; i != allList.size(); i++) {
                    String allVal_ = allList.get(i);

                    String n_ = valueIfMatch(n, idxE, allVal_);
                    if (!n_.equals("")) {
                        if (allVal_.equals("N")) {
                            n1 = n1 + n_ + " ";
                        } else if (allVal_.equals("E")) {
                            e1 = e1 + n_ + " ";
                        } else if (allVal_.equals("S")) {
                            s1 = s1 + n_ + " ";
                        } else if (allVal_.equals("W")) {
                            w1 = w1 + n_ + " ";
                        } else if (allVal_.equals("NE")) {
                            ne1 = ne1 + n_ + " ";
                        } else if (allVal_.equals("NW")) {
                            nw1 = nw1 + n_ + " ";
                        } else if (allVal_.equals("SE")) {
                            se1 = se1 + n_ + " ";
                        } else if (allVal_.equals("SW")) {
                            sw1 = sw1 + n_ + " ";
                        }
                    }

                    // The choi_short label against foro[0], with the same eight-way dispatch as
                    // above.
                    String n2_ = valueIfMatch(s, idxN, allVal_);
                    if (!n2_.equals("")) {
                        if (allVal_.equals("N")) {
                            n1 = n1 + n2_ + " ";
                        } else if (allVal_.equals("E")) {
                            e1 = e1 + n2_ + " ";
                        } else if (allVal_.equals("S")) {
                            s1 = s1 + n2_ + " ";
                        } else if (allVal_.equals("W")) {
                            w1 = w1 + n2_ + " ";
                        } else if (allVal_.equals("NE")) {
                            ne1 = ne1 + n2_ + " ";
                        } else if (allVal_.equals("NW")) {
                            nw1 = nw1 + n2_ + " ";
                        } else if (allVal_.equals("SE")) {
                            se1 = se1 + n2_ + " ";
                        } else if (allVal_.equals("SW")) {
                            sw1 = sw1 + n2_ + " ";
                        }
                    }
                    // The hey_short label against foro[2].
                    n2_ = valueIfMatch(e, idxS, allVal_);
                    if (!n2_.equals("")) {
                        if (allVal_.equals("N")) {
                            n1 = n1 + n2_ + " ";
                        } else if (allVal_.equals("E")) {
                            e1 = e1 + n2_ + " ";
                        } else if (allVal_.equals("S")) {
                            s1 = s1 + n2_ + " ";
                        } else if (allVal_.equals("W")) {
                            w1 = w1 + n2_ + " ";
                        } else if (allVal_.equals("NE")) {
                            ne1 = ne1 + n2_ + " ";
                        } else if (allVal_.equals("NW")) {
                            nw1 = nw1 + n2_ + " ";
                        } else if (allVal_.equals("SE")) {
                            se1 = se1 + n2_ + " ";
                        } else if (allVal_.equals("SW")) {
                            sw1 = sw1 + n2_ + " ";
                        }
                    }
                    // The qperson1_short label against foro[3].
                    n2_ = valueIfMatch(w, idxW, allVal_);
                    if (!n2_.equals("")) {
                        if (allVal_.equals("N")) {
                            n1 = n1 + n2_ + " ";
                        } else if (allVal_.equals("E")) {
                            e1 = e1 + n2_ + " ";
                        } else if (allVal_.equals("S")) {
                            s1 = s1 + n2_ + " ";
                        } else if (allVal_.equals("W")) {
                            w1 = w1 + n2_ + " ";
                        } else if (allVal_.equals("NE")) {
                            ne1 = ne1 + n2_ + " ";
                        } else if (allVal_.equals("NW")) {
                            nw1 = nw1 + n2_ + " ";
                        } else if (allVal_.equals("SE")) {
                            se1 = se1 + n2_ + " ";
                        } else if (allVal_.equals("SW")) {
                            sw1 = sw1 + n2_ + " ";
                        }
                    }
                    // The qperson2_short label against foro[4].
                    n2_ = valueIfMatch(ne, idxNE, allVal_);
                    if (!n2_.equals("")) {
                        if (allVal_.equals("N")) {
                            n1 = n1 + n2_ + " ";
                        } else if (allVal_.equals("E")) {
                            e1 = e1 + n2_ + " ";
                        } else if (allVal_.equals("S")) {
                            s1 = s1 + n2_ + " ";
                        } else if (allVal_.equals("W")) {
                            w1 = w1 + n2_ + " ";
                        } else if (allVal_.equals("NE")) {
                            ne1 = ne1 + n2_ + " ";
                        } else if (allVal_.equals("NW")) {
                            nw1 = nw1 + n2_ + " ";
                        } else if (allVal_.equals("SE")) {
                            se1 = se1 + n2_ + " ";
                        } else if (allVal_.equals("SW")) {
                            sw1 = sw1 + n2_ + " ";
                        }
                    }
                }

                // Converts each accumulator to its display text, for example "X Y " to "X/Y".
                String n2 = toSlashSeparated(n1);
                String e2 = toSlashSeparated(e1);
                String w2 = toSlashSeparated(w1);
                String s2 = toSlashSeparated(s1);
                String ne2 = toSlashSeparated(ne1);
                String nw2 = toSlashSeparated(nw1);
                String se2 = toSlashSeparated(se1);
                String sw2 = toSlashSeparated(sw1);

                // Only the four cardinal points fall back to their own letter when no label lands
                // on them; the four diagonal views stay blank instead.
                if (n2.equals(""))
                    n2 = "N";

                if (e2.equals(""))
                    e2 = "E";

                if (s2.equals(""))
                    s2 = "S";

                if (w2.equals(""))
                    w2 = "W";

                StringBuffer centerTx = new StringBuffer();

                if (idxN.equals("N"))
                    centerTx.append(idxN);

                // All eight views are written on every run, so a point that has lost its labels
                // since the last update is cleared or reset to its letter.
                updateViews.setTextViewText(R.id.tvN, n2);
                updateViews.setTextViewText(R.id.tvE, e2);
                updateViews.setTextViewText(R.id.tvS, s2);
                updateViews.setTextViewText(R.id.tvW, w2);
                updateViews.setTextViewText(R.id.tvNE, ne2);
                updateViews.setTextViewText(R.id.tvNW, nw2);
                updateViews.setTextViewText(R.id.tvSE, se2);
                updateViews.setTextViewText(R.id.tvSW, sw2);

                // Sends one RemoteViews to every instance of this widget through its
                // ComponentName.
                appWidgetManager.updateAppWidget(thisWidget, updateViews);
            }
        } catch (Exception e) {
            // Any exception in the job, whether from a system lookup, the fortune calculation or
            // the parsing, is only printed; the job then ends normally and the widgets keep their
            // previous content.
            e.printStackTrace();
        }
    }

}
