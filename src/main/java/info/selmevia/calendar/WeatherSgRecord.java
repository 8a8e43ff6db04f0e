package info.selmevia.calendar;

/**
 * A row of the Singapore (WeatherSgDbHelper, table weathersg) weather cache: the same columns as WeatherRecord.
 */
public class WeatherSgRecord extends WeatherRecord {
    public WeatherSgRecord(int idpk) {
        super(idpk);
    }

    public WeatherSgRecord(int idpk, String json, String lang, long typeNum, String queryDate, long expiredNum, String xml, String createDate, String modifyDate) {
        super(idpk, json, lang, typeNum, queryDate, expiredNum, xml, createDate, modifyDate);
    }
}
