/*
 * Applies an icon picker's result to a quick-add event dialog when the picker finishes, updating
 * both the dialog's icon button image and its stored iconNum.
 */
package info.selmevia.calendar;

public class IconPickListener implements IconPickerDialog.Callback {

    public final QuickAddEventDialog dialog;
    public final IconPickerDialog iconPicker;

    public IconPickListener(QuickAddEventDialog dialog, IconPickerDialog iconPicker) {
        this.dialog = dialog;
        this.iconPicker = iconPicker;
    }

    @Override
    public void onFinished() {
        // Index -1 means no icon was chosen, so the button goes back to the generic pick image.
        if (iconPicker.mIconIndex == -1) {
            QuickAddEventDialog.getIconButton(dialog).setImageResource(R.drawable.ic_action_pick_icon_big);

            dialog.iconNum = -1;
            return;
        }
        int icon = CalendarUtils.getIconResId(QuickAddEventDialog.getContextOf(dialog), iconPicker.mIconIndex);
        dialog.iconButton.setImageResource(icon);
        dialog.iconNum = iconPicker.mIconIndex;
    }
}
