package info.selmevia.calendar;

/**
 * The add-event form an IconChooserListener writes the picked icon into.
 */
public class IconChooserItem {
    public final AddEventFormState formState;

    public IconChooserItem(AddEventFormState formState) {
        this.formState = formState;
    }
}
