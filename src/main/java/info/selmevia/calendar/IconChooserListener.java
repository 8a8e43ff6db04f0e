/*
 * Applies the icon picked in IconPickerDialog once the dialog finishes. It stores the index in the
 * form state and updates the shared static icon image.
 */
package info.selmevia.calendar;

import android.graphics.Color;

public class IconChooserListener implements IconPickerDialog.Callback{

    public final IconChooserItem item;
    public final IconPickerDialog dialog;

    public IconChooserListener(IconChooserItem item, IconPickerDialog dlg) {
        this.item = item;
        this.dialog = dlg;
    }

    @Override
    public void onFinished() {
        // A changed selection clears the icon filter first. Index -1 means no icon, so the
        // placeholder is shown.
        if(dialog.mIconIndex != item.formState.selectedIconIndex){
            AddEventFormState.resetIconFilter();
        }
        if(dialog.mIconIndex == -1){
            AddEventFormState.iconImage.setImageResource(R.drawable.ic_action_pick_icon_big);
            item.formState.selectedIconIndex = -1;

            if (!Settings.isBothEnabled()) {
                AddEventFormState.iconImage.setColorFilter(
                        item.formState.context.getResources().getColor(R.color.detail_icon_color));
            }
        }else{
            int iconDrawableId = CalendarUtils.getIconResId(item.formState.context, dialog.mIconIndex);

            // If no drawable exists for the index, the image is left unchanged but the index is
            // still stored.
            if(iconDrawableId != -1){
                AddEventFormState.iconImage.setImageResource(iconDrawableId);
            }

            item.formState.selectedIconIndex = dialog.mIconIndex;
            if (!Settings.isBothEnabled()) {
                AddEventFormState.iconImage.setColorFilter(Color.BLACK);
            } else {
                if (iconDrawableId != -1) {
                    AddEventFormState.iconImage.setColorFilter(null);
                }
            }
        }
    }
}
