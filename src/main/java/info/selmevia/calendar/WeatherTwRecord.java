package info.selmevia.calendar;

/**
 * A row of the Taiwan (WeatherDatabaseHelper, table weathertw) weather cache: the same columns as WeatherRecord.
 */
public class WeatherTwRecord extends WeatherRecord {
    public WeatherTwRecord() {
    }

    public WeatherTwRecord(int idpk) {
        super(idpk);
    }

    public WeatherTwRecord(int idpk, String json, String lang, long typeNum, String queryDate, long expiredNum, String xml, String createDate, String modifyDate) {
        super(idpk, json, lang, typeNum, queryDate, expiredNum, xml, createDate, modifyDate);
    }
}
