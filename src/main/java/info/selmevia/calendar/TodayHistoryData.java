/*
 * Plain holder for five integer fields plus title, content and link text.
 */
package info.selmevia.calendar;

public class TodayHistoryData {
	int idpk;
	int typeIdfk;
	int dayIdfk;
	int monthIdfk;
	int orderNum;
	
	String title;
	String content;
	String link;
}
