/*
 * Holds a fixed seven-day weather forecast as JSON text in a public static field, with no parsing
 * or network code beside it. The document nests cwbopendata, then dataset, then a location array
 * with one entry. That entry's weatherElement array has three elements named Wx, MaxT and MinT.
 * Each element carries a time array of seven consecutive periods, each running from one midnight
 * to the next, and each period holds one parameter object. Code that needs the forecast reads the
 * string and parses it itself.
 */
package info.selmevia.calendar;

/**
 * Serves only as a container for forecastJson; it declares no methods, so callers read the field
 * directly through the class name.
 */
public class WeatherForecastJson {

    public static String forecastJson = "{\n" +
            " \"cwbopendata\": {\n" +
            "  \"@xmlns\": \"urn:cwb:gov:tw:cwbcommon:0.1\",\n" +
            "  \"identifier\": \"071f4604-9fb0-86dd-28a8-779e705031d8\",\n" +
            "  \"sender\": \"weather@cwb.gov.tw\",\n" +
            "  \"sent\": \"2020-07-06T16:36:05+08:00\",\n" +
            "  \"status\": \"Actual\",\n" +
            "  \"msgType\": \"Issue\",\n" +
            "  \"source\": \"MFC\",\n" +
            "  \"dataid\": \"C0032-003\",\n" +
            "  \"scope\": \"Public\",\n" +
            "  \"dataset\": {\n" +
            "   \"datasetInfo\": {\n" +
            "    \"datasetDescription\": \"七天天氣預報\",\n" +
            "    \"issueTime\": \"2020-07-06T17:00:00+08:00\",\n" +
            "    \"update\": \"2020-07-06T16:36:05+08:00\"\n" +
            "   },\n" +
            "   \"location\": [\n" +
            "    {\n" +
            "     \"locationName\": \"臺北市\",\n" +
            "     \"weatherElement\": [\n" +
            "      {\n" +
            "       \"elementName\": \"Wx\",\n" +
            "       \"time\": [\n" +
            "        {\n" +
            "         \"startTime\": \"2020-07-07T00:00:00+08:00\",\n" +
            "         \"endTime\": \"2020-07-08T00:00:00+08:00\",\n" +
            "         \"parameter\": {\n" +
            "          \"parameterName\": \"多雲午後短暫雷陣雨\",\n" +
            "          \"parameterValue\": \"22\"\n" +
            "         }\n" +
            "        },\n" +
            "        {\n" +
            "         \"startTime\": \"2020-07-08T00:00:00+08:00\",\n" +
            "         \"endTime\": \"2020-07-09T00:00:00+08:00\",\n" +
            "         \"parameter\": {\n" +
            "          \"parameterName\": \"多雲午後短暫雷陣雨\",\n" +
            "          \"parameterValue\": \"22\"\n" +
            "         }\n" +
            "        },\n" +
            "        {\n" +
            "         \"startTime\": \"2020-07-09T00:00:00+08:00\",\n" +
            "         \"endTime\": \"2020-07-10T00:00:00+08:00\",\n" +
            "         \"parameter\": {\n" +
            "          \"parameterName\": \"多雲午後短暫雷陣雨\",\n" +
            "          \"parameterValue\": \"22\"\n" +
            "         }\n" +
            "        },\n" +
            "        {\n" +
            "         \"startTime\": \"2020-07-10T00:00:00+08:00\",\n" +
            "         \"endTime\": \"2020-07-11T00:00:00+08:00\",\n" +
            "         \"parameter\": {\n" +
            "          \"parameterName\": \"晴午後短暫雷陣雨\",\n" +
            "          \"parameterValue\": \"21\"\n" +
            "         }\n" +
            "        },\n" +
            "        {\n" +
            "         \"startTime\": \"2020-07-11T00:00:00+08:00\",\n" +
            "         \"endTime\": \"2020-07-12T00:00:00+08:00\",\n" +
            "         \"parameter\": {\n" +
            "          \"parameterName\": \"晴時多雲\",\n" +
            "          \"parameterValue\": \"2\"\n" +
            "         }\n" +
            "        },\n" +
            "        {\n" +
            "         \"startTime\": \"2020-07-12T00:00:00+08:00\",\n" +
            "         \"endTime\": \"2020-07-13T00:00:00+08:00\",\n" +
            "         \"parameter\": {\n" +
            "          \"parameterName\": \"晴時多雲\",\n" +
            "          \"parameterValue\": \"2\"\n" +
            "         }\n" +
            "        },\n" +
            "        {\n" +
            "         \"startTime\": \"2020-07-13T00:00:00+08:00\",\n" +
            "         \"endTime\": \"2020-07-14T00:00:00+08:00\",\n" +
            "         \"parameter\": {\n" +
            "          \"parameterName\": \"晴時多雲\",\n" +
            "          \"parameterValue\": \"2\"\n" +
            "         }\n" +
            "        }\n" +
            "       ]\n" +
            "      },\n" +
            "      {\n" +
            "       \"elementName\": \"MaxT\",\n" +
            "       \"time\": [\n" +
            "        {\n" +
            "         \"startTime\": \"2020-07-07T00:00:00+08:00\",\n" +
            "         \"endTime\": \"2020-07-08T00:00:00+08:00\",\n" +
            "         \"parameter\": {\n" +
            "          \"parameterName\": \"35\",\n" +
            "          \"parameterUnit\": \"C\"\n" +
            "         }\n" +
            "        },\n" +
            "        {\n" +
            "         \"startTime\": \"2020-07-08T00:00:00+08:00\",\n" +
            "         \"endTime\": \"2020-07-09T00:00:00+08:00\",\n" +
            "         \"parameter\": {\n" +
            "          \"parameterName\": \"36\",\n" +
            "          \"parameterUnit\": \"C\"\n" +
            "         }\n" +
            "        },\n" +
            "        {\n" +
            "         \"startTime\": \"2020-07-09T00:00:00+08:00\",\n" +
            "         \"endTime\": \"2020-07-10T00:00:00+08:00\",\n" +
            "         \"parameter\": {\n" +
            "          \"parameterName\": \"35\",\n" +
            "          \"parameterUnit\": \"C\"\n" +
            "         }\n" +
            "        },\n" +
            "        {\n" +
            "         \"startTime\": \"2020-07-10T00:00:00+08:00\",\n" +
            "         \"endTime\": \"2020-07-11T00:00:00+08:00\",\n" +
            "         \"parameter\": {\n" +
            "          \"parameterName\": \"36\",\n" +
            "          \"parameterUnit\": \"C\"\n" +
            "         }\n" +
            "        },\n" +
            "        {\n" +
            "         \"startTime\": \"2020-07-11T00:00:00+08:00\",\n" +
            "         \"endTime\": \"2020-07-12T00:00:00+08:00\",\n" +
            "         \"parameter\": {\n" +
            "          \"parameterName\": \"36\",\n" +
            "          \"parameterUnit\": \"C\"\n" +
            "         }\n" +
            "        },\n" +
            "        {\n" +
            "         \"startTime\": \"2020-07-12T00:00:00+08:00\",\n" +
            "         \"endTime\": \"2020-07-13T00:00:00+08:00\",\n" +
            "         \"parameter\": {\n" +
            "          \"parameterName\": \"36\",\n" +
            "          \"parameterUnit\": \"C\"\n" +
            "         }\n" +
            "        },\n" +
            "        {\n" +
            "         \"startTime\": \"2020-07-13T00:00:00+08:00\",\n" +
            "         \"endTime\": \"2020-07-14T00:00:00+08:00\",\n" +
            "         \"parameter\": {\n" +
            "          \"parameterName\": \"36\",\n" +
            "          \"parameterUnit\": \"C\"\n" +
            "         }\n" +
            "        }\n" +
            "       ]\n" +
            "      },\n" +
            "      {\n" +
            "       \"elementName\": \"MinT\",\n" +
            "       \"time\": [\n" +
            "        {\n" +
            "         \"startTime\": \"2020-07-07T00:00:00+08:00\",\n" +
            "         \"endTime\": \"2020-07-08T00:00:00+08:00\",\n" +
            "         \"parameter\": {\n" +
            "          \"parameterName\": \"27\",\n" +
            "          \"parameterUnit\": \"C\"\n" +
            "         }\n" +
            "        },\n" +
            "        {\n" +
            "         \"startTime\": \"2020-07-08T00:00:00+08:00\",\n" +
            "         \"endTime\": \"2020-07-09T00:00:00+08:00\",\n" +
            "         \"parameter\": {\n" +
            "          \"parameterName\": \"27\",\n" +
            "          \"parameterUnit\": \"C\"\n" +
            "         }\n" +
            "        },\n" +
            "        {\n" +
            "         \"startTime\": \"2020-07-09T00:00:00+08:00\",\n" +
            "         \"endTime\": \"2020-07-10T00:00:00+08:00\",\n" +
            "         \"parameter\": {\n" +
            "          \"parameterName\": \"27\",\n" +
            "          \"parameterUnit\": \"C\"\n" +
            "         }\n" +
            "        },\n" +
            "        {\n" +
            "         \"startTime\": \"2020-07-10T00:00:00+08:00\",\n" +
            "         \"endTime\": \"2020-07-11T00:00:00+08:00\",\n" +
            "         \"parameter\": {\n" +
            "          \"parameterName\": \"27\",\n" +
            "          \"parameterUnit\": \"C\"\n" +
            "         }\n" +
            "        },\n" +
            "        {\n" +
            "         \"startTime\": \"2020-07-11T00:00:00+08:00\",\n" +
            "         \"endTime\": \"2020-07-12T00:00:00+08:00\",\n" +
            "         \"parameter\": {\n" +
            "          \"parameterName\": \"27\",\n" +
            "          \"parameterUnit\": \"C\"\n" +
            "         }\n" +
            "        },\n" +
            "        {\n" +
            "         \"startTime\": \"2020-07-12T00:00:00+08:00\",\n" +
            "         \"endTime\": \"2020-07-13T00:00:00+08:00\",\n" +
            "         \"parameter\": {\n" +
            "          \"parameterName\": \"27\",\n" +
            "          \"parameterUnit\": \"C\"\n" +
            "         }\n" +
            "        },\n" +
            "        {\n" +
            "         \"startTime\": \"2020-07-13T00:00:00+08:00\",\n" +
            "         \"endTime\": \"2020-07-14T00:00:00+08:00\",\n" +
            "         \"parameter\": {\n" +
            "          \"parameterName\": \"27\",\n" +
            "          \"parameterUnit\": \"C\"\n" +
            "         }\n" +
            "        }\n" +
            "       ]\n" +
            "      }\n" +
            "     ]\n" +
            "    }\n" +
            "   ]\n" +
            "  }\n" +
            " }\n" +
            "}";
}
