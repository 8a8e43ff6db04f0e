package info.selmevia.calendar;

/**
 * A row of the Macau (WeatherMoDbHelper, table weathermo) weather cache: the same columns as WeatherRecord.
 */
public class WeatherMoRecord extends WeatherRecord {
    public WeatherMoRecord(int idpk) {
        super(idpk);
    }

    public WeatherMoRecord(int idpk, String json, String lang, long typeNum, String queryDate, long expiredNum, String xml, String createDate, String modifyDate) {
        super(idpk, json, lang, typeNum, queryDate, expiredNum, xml, createDate, modifyDate);
    }
}
