/*
 * A plain mutable record of an int index, a label, three long time values and nine strings,
 * reachable both through public fields and through matching getter and setter pairs. Fields can be
 * filled in one step by the full constructor or set one by one after the no-argument constructor.
 */
package info.selmevia.calendar;

public class DataRecord {
	
	/**
	 * Fields are public, so direct writes and setters change the same state; strings start as null
	 * and numbers as 0 until set.
	 */
	public int index;
	public String label;
	public long createdTime;
	public long updatedTime;
	public long expireTime;
	public String description;
	public String category;
	public String status;
	public String location;
	public String iconUrl;
	public String source;
	public String summary;
	public String note;
	
	public long getExpireTime() {
		return expireTime;
	}
	public String getDescription() {
		return description;
	}
	public String getSummary() {
		return summary;
	}
	public long getUpdatedTime() {
		return updatedTime;
	}
	public int getIndex() {
		return index;
	}
	public String getLocation() {
		return location;
	}
	public String getIconUrl() {
		return iconUrl;
	}
	public String getCategory() {
		return category;
	}
	public String getNote() {
		return note;
	}
	public String getSource() {
		return source;
	}
	public String getStatus() {
		return status;
	}
	public String getLabel() {
		return label;
	}
	public long getCreatedTime() {
		return createdTime;
	}
	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public void setUpdatedTime(long updatedTime) {
		this.updatedTime = updatedTime;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}
	
	/**
	 * Each parameter is copied into the field of the same name, in declaration order; nothing is
	 * checked, so null strings are stored as given.
	 */
	public DataRecord(int index, String label, long createdTime,
            long updatedTime, long expireTime, String description,
            String category, String status, String location, String iconUrl,
            String source, String summary, String note) {
		super();
		this.index = index;
		this.label = label;
		this.createdTime = createdTime;
		this.updatedTime = updatedTime;
		this.expireTime = expireTime;
		this.description = description;
		this.category = category;
		this.status = status;
		this.location = location;
		this.iconUrl = iconUrl;
		this.source = source;
		this.summary = summary;
		this.note = note;
	}
	/**
	 * Leaves every field at its default: 0 for the index and times, null for the strings.
	 */
	public DataRecord() {
		super();
	}

	/**
	 * The int argument is not stored; the record starts with the same defaults as the no-argument
	 * constructor.
	 */
	public DataRecord(int i) {
	}
	
}
