package info.selmevia.calendar;

/**
 * Hong Kong's air quality health index (AQHI) ranges and risk levels, for general and roadside
 * stations, as WeatherHKActivity.parseAqhi reads them.
 */
public class AqhiData {
    public int generalMin, generalMax;
    public String generalRiskMin = "", generalRiskMax = "", generalPublishDate = "";
    public int roadsideMin, roadsideMax;
    public String roadsideRiskMin = "", roadsideRiskMax = "", roadsidePublishDate = "";
}
