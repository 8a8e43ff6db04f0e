/*
 * Holds one sticky note as fifteen public fields, with plain getters and setters and three
 * constructors. No method checks or converts a value, and callers may write the fields directly or
 * through the setters. url has a second reader, getFontType, so one stored value serves both
 * getUrl and getFontType.
 */
package info.selmevia.calendar;

/**
 * Holder for one sticky note. Fields are public and also reachable through getters and setters. The
 * empty constructor leaves strings null and numbers 0.
 */
public class StickynoteRecord {
    /**
     * No range is enforced. The empty constructor leaves it 0 unless a caller sets it.
     */
    public int type;

    public String title;

    public String subtitle;

    public String location;

    /**
     * The start and end times are independent longs. Nothing checks that endMillis is not before
     * startMillis, and both are 0 after the empty or type-only constructor.
     */
    public long startMillis;

    public long endMillis;

    public String description;

    /**
     * Shared with getFontType, so setUrl also changes the font type that getFontType reports, and
     * the reverse.
     */
    public String url;

    public String imagePath;

    public String author;

    public String source;

    public String color;

    public String tag;

    public String content;

    public String notes;

    /**
     * Setters store values as given, with no validation.
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImagePath() {
        return this.imagePath;
    }

    public String getLocation() {
        return this.location;
    }

    public String getContent() {
        return this.content;
    }

    public long getEndMillis() {
        return this.endMillis;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getDescription() {
        return this.description;
    }

    public long getStartMillis() {
        return this.startMillis;
    }

    public int getType() {
        return this.type;
    }

    public String getNotes() {
        return this.notes;
    }

    public String getSource() {
        return this.source;
    }

    public String getUrl() {
        return this.url;
    }

    public String getTag() {
        return this.tag;
    }

    public String getColor() {
        return this.color;
    }

    public String getAuthor() {
        return this.author;
    }

    public String getTitle() {
        return this.title;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setEndMillis(long endMillis) {
        this.endMillis = endMillis;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStartMillis(long startMillis) {
        this.startMillis = startMillis;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Used when the fields are filled one by one afterwards, through the setters or directly.
     */
    public StickynoteRecord() {
    }

    /**
     * Sets only type. Every string stays null and both times stay 0 until they are set.
     */
    public StickynoteRecord(int type) {
        this.type = type;
    }

    /** The note's font style ("normal", "bold", "italic" or "bold italic"), kept in url. */
    public String getFontType() {
        return this.url;
    }

    /**
     * Takes all fifteen fields in declaration order. The adjacent longs and the long runs of
     * String parameters mean swapped arguments still compile, so match each position to its name.
     */
    public StickynoteRecord(
            int type,
            String title,
            String subtitle,
            String location,
            long startMillis,
            long endMillis,
            String description,
            String url,
            String imagePath,
            String author,
            String source,
            String color,
            String tag,
            String content,
            String notes) {
        // Each field takes the parameter of the same name with no defaulting, so a null passed in
        // stays null and url becomes the font type as well.
        this.type = type;
        this.title = title;
        this.subtitle = subtitle;
        this.location = location;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.description = description;
        this.url = url;
        this.imagePath = imagePath;
        this.author = author;
        this.source = source;
        this.color = color;
        this.tag = tag;
        this.content = content;
        this.notes = notes;
    }
}
