/*
 * An AlertDialog that keeps its context and a resource id. The two-argument constructor adds a
 * positive button labelled R.string.ok that calls this dialog's onClick, and clears the icon. The
 * one-argument constructor does neither.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class OkDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public Context context = null;

    public OkDialog(Context context, int resourceId) {
        super(context);
        this.context = context;
        this.resourceId = resourceId;

        this.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getText(R.string.ok), this);
        this.setIcon(0);
    }

    public OkDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Field initialisers run before constructor bodies, so this 0 never overwrites the value set
     * by the constructor.
     */
    public int resourceId = 0;

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
