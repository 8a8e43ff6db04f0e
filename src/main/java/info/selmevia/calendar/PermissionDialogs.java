/*
 * Shows a dialog that cannot be cancelled, listing special permissions, and runs the caller's
 * `Runnable` when the user presses either button. If `Settings.neverShowMiUiDialog` is set, the
 * `Runnable` runs at once and no dialog appears. On a Xiaomi device one row for the popup-window
 * permission is listed, and tapping it opens that setting. On other devices the list has no rows
 * and its empty view is shown. The "never show" button stores the flag before running the
 * `Runnable`. Exceptions are printed and swallowed.
 */
package info.selmevia.calendar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class PermissionDialogs {
    public static void showSpecialPermissionDialog(final Context context, final Runnable runnable) {
        try {
            // This check comes before the null-context check, so the `Runnable` still runs here
            // even when `context` is null.
            if (Settings.neverShowMiUiDialog) {
                if (runnable != null) {
                    runnable.run();
                }
                return;
            }

            // With a null context nothing is shown and the `Runnable` is not run.
            if (context == null) {
                return;
            }

            final ArrayList<StringBundle> items = new ArrayList<StringBundle>();
            String t = context.getString(R.string.special_permission);
            if (CalendarUtils.isXiaomiDevice()) {
                // xiaomi
                t = t + " (" + context.getString(R.string.brand_xiaomi) + ")";

                // `detail` and `label` act as match keys for the click handler below, `text`
                // becomes the row title and `note` the subtitle.
                StringBundle item = new StringBundle();
                item.text = context.getString(R.string.special_popup_window_permission);
                item.detail = "popup";
                item.label = "xiaomi";
                item.note = context.getString(R.string.special_popup_window_permission_desc);
                items.add(item);
            }

            LayoutInflater factory = LayoutInflater.from(context);
            View permissionLayout = factory.inflate(R.layout.special_permission_dialog, null);
            ListView lv = (ListView) permissionLayout.findViewById(R.id.lvPermission);

            TextView emptyView = (TextView) permissionLayout.findViewById(R.id.emptyView);
            // With no rows added, the list hides itself and shows this view instead.
            lv.setEmptyView(emptyView);

            PermissionAdapter adapter = new PermissionAdapter(context, R.layout.special_permission_list_row, items);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    try {
                        if (context != null) {
                            StringBundle b = items.get(position);
                            // Only the row built for Xiaomi with detail "popup" opens a settings
                            // screen; taps on any other row do nothing.
                            if (b.label.equals("xiaomi") && b.detail.equals("popup")) {
                                CalendarUtils.openPopupPermissionSetting(context);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            final String yestxt = context.getString(R.string.ok);
            final String neverShowTxt = context.getString(R.string.never_show);
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            };
            final DialogInterface.OnClickListener listenerNeverShow = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Saving the flag makes later calls skip the dialog and run their `Runnable`
                    // directly.
                    Settings settings = Settings.getInstance(context);
                    settings.setNeverShowMiUiDialog(true);

                    if (runnable != null) {
                        runnable.run();
                    }
                }
            };
            // Because the dialog cannot be cancelled, the `Runnable` runs only through one of the
            // two buttons; tapping a list row leaves the dialog open.
            AlertDialog.Builder builderInner = new AlertDialog.Builder(context);

            builderInner
                    .setTitle(t)
                    .setView(permissionLayout)
                    .setCancelable(false)
                    .setPositiveButton(yestxt, listener).setNeutralButton(neverShowTxt, listenerNeverShow);

            Dialog dialog = builderInner.show();
            try {
                // `setTextSize(float)` uses sp units; this step has its own try so that a failure
                // here is only logged.
                TextView tv =(TextView)dialog.findViewById(android.R.id.message);
                tv.setTextSize(16);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Caches the row's child views so that recycled rows skip repeated `findViewById` calls.
     */
    public static class ViewHolder {
        public TextView nameView;
        public TextView subtitleView;
        public ImageView iconView;

        public ViewHolder(View v) {
            nameView = (TextView) v.findViewById(R.id.tvName);
            subtitleView = (TextView) v.findViewById(R.id.tvSubTitle);
            iconView = (ImageView) v.findViewById(R.id.image);
        }
    }

    // ========== PermissionAdapter ==========
    public static class PermissionAdapter extends ArrayAdapter<StringBundle> {
        public Context context;
        public int layoutResource;
        /**
         * Replaced by the constructor argument; the same list is also handed to `super`.
         */
        public ArrayList<StringBundle> items = new ArrayList<StringBundle>();

        public PermissionAdapter(Context context, int layoutResource,
                                 ArrayList<StringBundle> items) {
            super(context, layoutResource, items);
            this.context = context;
            this.layoutResource = layoutResource;
            this.items = items;

        }

        @Override
        public int getCount() {
            // A null list counts as zero rows instead of failing.
            return items == null ? 0 : items.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder = null;

            if (row == null) {
                // Inflated with a null root, so rows take their size from the list rather than
                // from the XML root's params.
                row = View.inflate(context, layoutResource, null);
                holder = new ViewHolder(row);

                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            StringBundle p = items.get(position);
            holder.nameView.setText(p.text);

            // `note` must not be null. The subtitle text and visibility are set on both branches
            // because a recycled row may still show the previous item's subtitle.
            if (!p.note.equals("")) {
                holder.subtitleView.setText(p.note);
                holder.subtitleView.setVisibility(View.VISIBLE);
            } else {
                holder.subtitleView.setText("");
                holder.subtitleView.setVisibility(View.GONE);
            }
            return row;
        }
    }
}
