package info.selmevia.calendar;

/**
 * A row of the Macau (WeatherDbHelper2, table weathermo) weather cache: the same columns as WeatherRecord.
 */
public class WeatherRecord2 extends WeatherRecord {
    public WeatherRecord2(int idpk) {
        super(idpk);
    }

    public WeatherRecord2(int idpk, String json, String lang, long typeNum, String queryDate, long expiredNum, String xml, String createDate, String modifyDate) {
        super(idpk, json, lang, typeNum, queryDate, expiredNum, xml, createDate, modifyDate);
    }
}
