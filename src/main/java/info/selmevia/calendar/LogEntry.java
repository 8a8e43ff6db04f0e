/*
 * Stores one log row as an int kind plus six strings. The three constructors set no fields, only
 * the kind, or every field in declaration order. The getters and setters read and write the same
 * public fields, so direct field access and accessor calls see the same values.
 */
package info.selmevia.calendar;

/**
 * Holder for one log row. Fields are public and also exposed through getters and setters. The
 * empty constructor leaves every string null and kind 0.
 */
public class LogEntry {
    public LogEntry() {
    }

    /**
     * Sets only the kind, so every string field stays null and readers must null-check them.
     */
    public LogEntry(int kind) {
        this.kind = kind;
    }

    public int kind;

    public String label;
    public String code;
    public String startText;
    public String endText;
    public String note;
    public String extra;

    public String getNote() {
        return note;
    }

    public String getStartText() {
        return startText;
    }

    public int getKind() {
        return kind;
    }

    public String getEndText() {
        return endText;
    }

    public String getExtra() {
        return extra;
    }

    public String getLabel() {
        return label;
    }

    public String getCode() {
        return code;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setStartText(String startText) {
        this.startText = startText;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setEndText(String endText) {
        this.endText = endText;
    }


    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCode(String code) {
        this.code = code;
    }

    // constructor begins //
    public LogEntry(
        int kind2,
        String label2,
        String code2,
        String startText2,
        String endText2,
        String note2,
        String extra2
    ) {
        // Each argument goes straight into the field with the same base name. There are no null
        // checks or defaults, so null arguments stay null.
        this.kind = kind2;
        this.label = label2;
        this.code = code2;
        this.startText = startText2;
        this.endText = endText2;
        this.note = note2;
        this.extra = extra2;
    }
}
