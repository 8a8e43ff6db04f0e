package info.selmevia.calendar;

/**
 * One row of a weather cache table (WeatherDbHelper and the other regions' helpers): the raw feed
 * payload in json or xml, its language, typeNum 1 for a forecast and 2 for a current reading, and
 * expiredNum 1 once a newer download is due.
 */
public class WeatherRecord {
    public int idpk;
    public String json = "";
    public String lang = "";
    public long typeNum = 0;
    public String queryDate = "";
    public long expiredNum = 0;
    public String xml = "";
    public String createDate = "";
    public String modifyDate = "";

    public WeatherRecord() {
    }

    public WeatherRecord(int idpk) {
        this.idpk = idpk;
    }

    public WeatherRecord(int idpk, String json, String lang, long typeNum, String queryDate, long expiredNum, String xml, String createDate, String modifyDate) {
        this.idpk = idpk;
        this.json = json;
        this.lang = lang;
        this.typeNum = typeNum;
        this.queryDate = queryDate;
        this.expiredNum = expiredNum;
        this.xml = xml;
        this.createDate = createDate;
        this.modifyDate = modifyDate;
    }

    public int getIdpk() {
        return idpk;
    }

    public String getJson() {
        return json;
    }

    public String getLang() {
        return lang;
    }

    public long getTypeNum() {
        return typeNum;
    }

    public String getQueryDate() {
        return queryDate;
    }

    public long getExpiredNum() {
        return expiredNum;
    }

    public String getXml() {
        return xml;
    }

    /** The download time, as the management lists show it. */
    public String getDate() {
        return queryDate;
    }

    public long getExpired() {
        return expiredNum;
    }

    public long getType() {
        return typeNum;
    }
}
