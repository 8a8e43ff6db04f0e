/*
 * Reads the newest stored weather XML for the device language from a local database and turns it
 * into plain model objects. The two forecast methods read the type-1 record and walk its
 * WeatherForecast elements: findForecast picks the one for a given date and parseForecasts returns
 * all of them. parseCurrentWeather reads the type-2 record and fills one CurrentWeatherData from
 * its first Custom element. Each method opens its own helper, reads one record and closes the
 * helper before parsing, so no state is shared between calls. Icon names from either source go
 * through parseIconId.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.text.TextUtils;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WeatherXmlParser {

    /**
     * Maps an icon file name to an integer id and returns -1 for null or empty input, for a name
     * that matches no rule, or when an exception is thrown. The fixed patterns are checked first
     * and the numeric fallback runs only after them.
     */
    public static int parseIconId(String input) {
        int result = -1;
        try {
            if (!TextUtils.isEmpty(input)) {
                // These names have letters after the prefix, so the numeric fallback could not
                // parse them and each gets a fixed id here. The trailing dot in each pattern
                // stops, for example, "ww-ca1." from matching "ww-ca10.gif".
                if (input.contains("ww-ca1."))
                    result = 901;
                else if (input.contains("ww-ca2."))
                    result = 902;
                else if (input.contains("ww-cc8."))
                    result = 928;
                else if (input.contains("ww-cc9."))
                    result = 929;
                else if (input.contains("ww-cd8."))
                    result = 938;
                else if (input.contains("ww-ce0."))
                    result = 940;
                else if (input.contains("ww-ce1."))
                    result = 941;
                else if (input.contains("ww-ce2."))
                    result = 942;
                else if (input.contains("ww-ce3."))
                    result = 943;

                // Reached only when none of the fixed patterns matched.
                if (result == -1) {
                    // replace removes every occurrence anywhere in the string, not only a prefix.
                    // For example, "ww-c12.gif" becomes "12", which is then parsed with -1 as the
                    // fallback. Text outside these pieces, such as a path in front of the name, is
                    // kept and fails the digit check below, so the result stays -1.
                    String numStr = input.replace("ww-c", "");
                    numStr = numStr.replace("ww-e", "");
                    numStr = numStr.replace(".gif", "");

                    // This guard keeps names that still contain letters or punctuation away from
                    // the parse.
                    if (TextUtils.isDigitsOnly(numStr)) {
                        result = CalendarUtils.parseIntOrDefault(numStr, -1);
                    }
                }
            }
        } catch (Exception ex) {
            // The exception is only logged, and the method returns whatever result held at that
            // point.
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the first WeatherForecast whose ValidFor text equals day, or null. The comparison is
     * an exact string match, so day must be written in the same form as the XML date.
     */
    public static EventDateInfo findForecast(Context ctx, String day) {
        EventDateInfo result = null;

        try {
            // The helper is closed right after the read, so it stays closed for the whole XML
            // walk.
            WeatherMoDbHelper dbHelper2 = new WeatherMoDbHelper(ctx);
            WeatherMoRecord weatherRecord = dbHelper2.getLatestType1Record(CalendarUtils.getLanguage(ctx));
            dbHelper2.close();

            if (weatherRecord != null && !TextUtils.isEmpty(weatherRecord.xml)) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource(new StringReader(weatherRecord.xml));
                // The whole stored string is parsed into an in-memory DOM.
                Document doc = db.parse(is);

                // getElementsByTagName finds matching elements at any depth, in document order.
                NodeList nodeList = doc.getElementsByTagName("WeatherForecast");
                for (int i = 0; i != nodeList.getLength(); ++i) {
                    Node node = nodeList.item(i);
                    // A fresh object is built for each forecast and is kept only if its date
                    // matches.
                    EventDateInfo obj = new EventDateInfo();
                    NodeList innerNodeList = node.getChildNodes();
                    // Child lists also contain whitespace text nodes named "#text", and these fall
                    // through every branch below.
                    for (int j = 0; j != innerNodeList.getLength(); ++j) {
                        Node innerNode = innerNodeList.item(j);
                        String nodeName = innerNode.getNodeName();
                        if (nodeName.equals("ValidFor")) {
                            // Only the first child's value is read. An empty ValidFor element has
                            // no first child, so the call fails, the exception is caught at the
                            // end, and the method returns null.
                            obj.dateText = innerNode.getFirstChild().getNodeValue();
                            // When the date is present and differs, the break skips the rest of
                            // this forecast's children. This saves work only when ValidFor comes
                            // before the other elements. An empty date does not break here, and
                            // the check after the loop rejects it anyway.
                            if (!TextUtils.isEmpty(obj.dateText) && !obj.dateText.equals(day)) {
                                break;
                            }
                        } else if (nodeName.equals("Temperature")) {
                            NodeList tempNodeList = innerNode.getChildNodes();

                            // These defaults are reset for each Temperature element. A missing
                            // Type element leaves 0, which selects neither branch below.
                            String MeasureUnit = "";
                            int Value = 0;
                            int Type = 0;
                            for (int k = 0; k != tempNodeList.getLength(); ++k) {
                                Node n = tempNodeList.item(k);
                                if (n.getNodeName().equals("MeasureUnit")) {
                                    MeasureUnit = n.getFirstChild().getNodeValue();
                                } else if (n.getNodeName().equals("Value")) {
                                    Value = CalendarUtils.parseIntOrDefault(n.getFirstChild().getNodeValue(), -1);
                                } else if (n.getNodeName().equals("Type")) {
                                    Type = CalendarUtils.parseIntOrDefault(n.getFirstChild().getNodeValue(), -1);
                                }
                            }

                            // Type decides which pair of fields gets this element's value and
                            // unit. For example, Type 2 with Value 31 and unit "C" sets tagCode to
                            // 31 and nameText to "C". Any other Type is dropped, including -1 from
                            // unparsable text.
                            if (Type == 1) {
                                obj.nameCode = Value;
                                obj.description = MeasureUnit;
                            } else if (Type == 2) {
                                obj.tagCode = Value;
                                obj.nameText = MeasureUnit;
                            }
                        } else if (nodeName.equals("Humidity")) {
                            NodeList humNodeList = innerNode.getChildNodes();

                            String MeasureUnit = "";
                            int Value = 0;
                            int Type = 0;
                            for (int k = 0; k != humNodeList.getLength(); ++k) {
                                Node n = humNodeList.item(k);
                                if (n.getNodeName().equals("MeasureUnit")) {
                                    MeasureUnit = n.getFirstChild().getNodeValue();
                                } else if (n.getNodeName().equals("Value")) {
                                    Value = CalendarUtils.parseIntOrDefault(n.getFirstChild().getNodeValue(), -1);
                                } else if (n.getNodeName().equals("Type")) {
                                    Type = CalendarUtils.parseIntOrDefault(n.getFirstChild().getNodeValue(), -1);
                                }
                            }

                            // Humidity uses the same Type scheme, writing extraCode and remark for
                            // Type 1 and descriptionCode and extraText for Type 2.
                            if (Type == 1) {
                                obj.extraCode = Value;
                                obj.remark = MeasureUnit;
                            } else if (Type == 2) {
                                obj.descriptionCode = Value;
                                obj.extraText = MeasureUnit;
                            }
                        } else if (nodeName.equals("WeatherDescription")) {
                            // The next three elements are copied as raw text into the object
                            // fields.
                            obj.remarkText = innerNode.getFirstChild().getNodeValue();
                        } else if (nodeName.equals("AstronomicalTide")) {
                            obj.title = innerNode.getFirstChild().getNodeValue();
                        } else if (nodeName.equals("c_DayOfWeek")) {
                            obj.subtitle = innerNode.getFirstChild().getNodeValue();
                        } else if (nodeName.equals("Icon")) {
                            NodeList iconNodeList = innerNode.getChildNodes();
                            for (int k = 0; k != iconNodeList.getLength(); ++k) {
                                Node n = iconNodeList.item(k);
                                if (n.getNodeName().equals("IconName")) {
                                    // Only IconName children are read, and if there are several,
                                    // the last one wins.
                                    obj.codeValue = parseIconId(n.getFirstChild().getNodeValue());
                                }
                            }
                        }
                    }
                    // The date is checked again here because the break above only leaves the inner
                    // loop. The first match ends the search, so later forecasts are never
                    // examined.
                    if (!TextUtils.isEmpty(obj.dateText) && obj.dateText.equals(day)) {
                        result = obj;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            // result is set just before the outer break, so any exception that ends the walk
            // leaves it null.
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Collects every WeatherForecast in document order, with no date filter. Fields are mapped
     * exactly as in findForecast.
     */
    public static ArrayList<EventDateInfo> parseForecasts(Context ctx) {

        ArrayList<EventDateInfo> result = new ArrayList<>();

        try {
            WeatherMoDbHelper dbHelper2 = new WeatherMoDbHelper(ctx);
            WeatherMoRecord weatherRecord = dbHelper2.getLatestType1Record(CalendarUtils.getLanguage(ctx));
            dbHelper2.close();

            // A missing record or empty XML gives back the empty list, never null.
            if (weatherRecord != null && !TextUtils.isEmpty(weatherRecord.xml)) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource(new StringReader(weatherRecord.xml));
                Document doc = db.parse(is);


                NodeList nodeList = doc.getElementsByTagName("WeatherForecast");
                for (int i = 0; i != nodeList.getLength(); ++i) {
                    Node node = nodeList.item(i);
                    EventDateInfo obj = new EventDateInfo();
                    NodeList innerNodeList = node.getChildNodes();
                    for (int j = 0; j != innerNodeList.getLength(); ++j) {
                        Node innerNode = innerNodeList.item(j);
                        String nodeName = innerNode.getNodeName();
                        if (nodeName.equals("ValidFor")) {
                            // getTextContent joins the text of all descendants and gives "" for an
                            // empty element. This avoids the first-child failure that findForecast
                            // has on empty elements.
                            obj.dateText = innerNode.getTextContent();
                        } else if (nodeName.equals("Temperature")) {
                            NodeList tempNodeList = innerNode.getChildNodes();

                            String MeasureUnit = "";
                            int Value = 0;
                            int Type = 0;
                            for (int k = 0; k != tempNodeList.getLength(); ++k) {
                                Node n = tempNodeList.item(k);
                                if (n.getNodeName().equals("MeasureUnit")) {
                                    MeasureUnit = n.getTextContent();
                                } else if (n.getNodeName().equals("Value")) {
                                    Value = CalendarUtils.parseIntOrDefault(n.getTextContent(), -1);
                                } else if (n.getNodeName().equals("Type")) {
                                    Type = CalendarUtils.parseIntOrDefault(n.getTextContent(), -1);
                                }
                            }

                            // Same Type rule as in findForecast: 1 and 2 choose the field pair,
                            // and any other value discards the element.
                            if (Type == 1) {
                                obj.nameCode = Value;
                                obj.description = MeasureUnit;
                            } else if (Type == 2) {
                                obj.tagCode = Value;
                                obj.nameText = MeasureUnit;
                            }
                        } else if (nodeName.equals("Humidity")) {
                            NodeList humNodeList = innerNode.getChildNodes();

                            String MeasureUnit = "";
                            int Value = 0;
                            int Type = 0;
                            for (int k = 0; k != humNodeList.getLength(); ++k) {
                                Node n = humNodeList.item(k);
                                if (n.getNodeName().equals("MeasureUnit")) {
                                    MeasureUnit = n.getTextContent();
                                } else if (n.getNodeName().equals("Value")) {
                                    Value = CalendarUtils.parseIntOrDefault(n.getTextContent(), -1);
                                } else if (n.getNodeName().equals("Type")) {
                                    Type = CalendarUtils.parseIntOrDefault(n.getTextContent(), -1);
                                }
                            }

                            if (Type == 1) {
                                obj.extraCode = Value;
                                obj.remark = MeasureUnit;
                            } else if (Type == 2) {
                                obj.descriptionCode = Value;
                                obj.extraText = MeasureUnit;
                            }
                        } else if (nodeName.equals("WeatherDescription")) {
                            obj.remarkText = innerNode.getTextContent();
                        } else if (nodeName.equals("AstronomicalTide")) {
                            obj.title = innerNode.getTextContent();
                        } else if (nodeName.equals("c_DayOfWeek")) {
                            obj.subtitle = innerNode.getTextContent();
                        } else if (nodeName.equals("Icon")) {
                            NodeList iconNodeList = innerNode.getChildNodes();
                            for (int k = 0; k != iconNodeList.getLength(); ++k) {
                                Node n = iconNodeList.item(k);
                                if (n.getNodeName().equals("IconName")) {
                                    obj.codeValue = parseIconId(n.getTextContent());
                                }
                            }
                        }
                    }
                    // Each forecast is added even if none of its children matched, so after a
                    // clean parse the list has one entry per WeatherForecast element.
                    result.add(obj);
                }
            }
        } catch (Exception ex) {
            // Forecasts added before the exception stay in the list. A failure in the initial
            // parse returns it empty.
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Returns null for a null context, a missing or empty type-2 record, an XML with no Custom
     * element, or a parse failure before the object is created.
     */
    public static CurrentWeatherData parseCurrentWeather(Context ctx) {
        CurrentWeatherData obj = null;
        if (ctx != null) {
            WeatherMoDbHelper dbHelper2 = new WeatherMoDbHelper(ctx);
            WeatherMoRecord weatherRecord = dbHelper2.getLatestType2Record(CalendarUtils.getLanguage(ctx));
            dbHelper2.close();

            // The database read runs before this try, so its exceptions reach the caller and only
            // failures during XML handling are swallowed.
            try {
                if (weatherRecord != null && !TextUtils.isEmpty(weatherRecord.xml)) {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    InputSource is = new InputSource(new StringReader(weatherRecord.xml));
                    Document doc = db.parse(is);

                    NodeList nodeList = doc.getElementsByTagName("Custom");
                    // Only the first Custom element is used. The object is created before its
                    // children are read, so a Custom element with no recognised children still
                    // gives a non-null object holding default values.
                    if (nodeList.getLength() > 0) {
                        obj = new CurrentWeatherData();
                        Node customNode = nodeList.item(0);
                        NodeList outerNodeList = customNode.getChildNodes();
                        for (int i = 0; i != outerNodeList.getLength(); ++i) {
                            Node subNode = outerNodeList.item(i);
                            String nodeName = subNode.getNodeName();

                            if (nodeName.equals("ValidFor")) {
                                obj.validFor = subNode.getTextContent();
                            } else if (nodeName.equals("Temperature")) {
                                // Unlike the forecast parsers, there is no Type split here. If
                                // there are several Temperature elements, the last Value and
                                // MeasureUnit win.
                                NodeList tempNodeList = subNode.getChildNodes();
                                for (int j = 0; j != tempNodeList.getLength(); ++j) {
                                    Node n = tempNodeList.item(j);
                                    if (n.getNodeName().equals("MeasureUnit")) {
                                        obj.temperatureUnit = n.getTextContent();
                                    } else if (n.getNodeName().equals("Value")) {
                                        obj.temperatureValue = CalendarUtils.parseIntOrDefault(n.getTextContent(), -1);
                                    }
                                }
                            } else if (nodeName.equals("Humidity")) {
                                NodeList humNodeList = subNode.getChildNodes();
                                for (int j = 0; j != humNodeList.getLength(); ++j) {
                                    Node n = humNodeList.item(j);
                                    if (n.getNodeName().equals("MeasureUnit")) {
                                        obj.humidityUnit = n.getTextContent();
                                    } else if (n.getNodeName().equals("Value")) {
                                        obj.humidityValue = CalendarUtils.parseIntOrDefault(n.getTextContent(), -1);
                                    }
                                }
                            } else if (nodeName.equals("WindSpeed")) {
                                NodeList windNodeList = subNode.getChildNodes();
                                for (int j = 0; j != windNodeList.getLength(); ++j) {
                                    Node n = windNodeList.item(j);
                                    if (n.getNodeName().equals("MeasureUnit")) {
                                        obj.windSpeedUnit = n.getTextContent();
                                    } else if (n.getNodeName().equals("Value")) {
                                        // Like the other numeric values, an unparsable speed falls
                                        // back to -1.
                                        obj.windSpeedValue = CalendarUtils.parseIntOrDefault(n.getTextContent(), -1);
                                    } else if (n.getNodeName().equals("WindSpeedDescription")) {
                                        obj.windSpeedDescription = n.getTextContent();
                                    }
                                }
                            } else if (nodeName.equals("WindDirection")) {
                                NodeList windDirNodeList = subNode.getChildNodes();
                                for (int j = 0; j != windDirNodeList.getLength(); ++j) {
                                    Node n = windDirNodeList.item(j);
                                    // The wind direction value is kept as a raw string and never
                                    // parsed into a number.
                                    if (n.getNodeName().equals("MeasureUnit"))
                                        obj.windDirectionUnit = n.getTextContent();
                                    else if (n.getNodeName().equals("Value"))
                                        obj.windDirectionValue = n.getTextContent();
                                    else if (n.getNodeName().equals("WindDescription"))
                                        obj.windDescription = n.getTextContent();
                                }
                            } else if (nodeName.equals("Icon")) {
                                NodeList iconNodeList = subNode.getChildNodes();
                                for (int j = 0; j != iconNodeList.getLength(); ++j) {
                                    Node n = iconNodeList.item(j);
                                    if (n.getNodeName().equals("IconName"))
                                        obj.iconCode =
                                                parseIconId(n.getTextContent());
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // An exception after the object was created returns it with only the fields read
                // so far.
                ex.printStackTrace();
            }
        }

        return obj;
    }
}
