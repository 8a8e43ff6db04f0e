#!/usr/bin/env python3
"""Replacement server for the weather feeds the app reads (stand-in for the Hong Kong Observatory,
HK air quality, Macao SMG, Taiwan CWA and data.gov.sg servers, which can't be reached from here).

Each answer is built on request from the readings in a data file (readings.json beside this
script): the days run from today, and the region, county and language come from the request.
Paths, as the app's addresses keep them (the app's setting weather.feed.server only swaps the host):
  /weatherAPI/opendata/weather.php?dataType=fnd|rhrread&lang=en|tc|sc   HK 9-day forecast, current reading
  /dataset/aqhi/aqhi.json                                               HK AQHI
  /c_7daysforecast.xml, /e_7daysforecast.xml                            Macau 7-day forecast (Chinese, English)
  /c_actual_brief.xml, /e_actual_brief.xml                              Macau current reading
  /api/v1/rest/datastore/F-D0047-091?locationName=<county>              Taiwan county week forecast
  /v1/environment/4-day-weather-forecast                                Singapore 4-day outlook
Usage: server.py [--port N (0 = any free port)] [--data FILE]; prints "weather feeds on http://127.0.0.1:N".
"""
import argparse
import datetime
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse
from xml.sax.saxutils import escape

WEEKDAYS = {"en": ["Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"],
            "tc": ["星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"],
            "sc": ["星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"]}


def days_from_today(days, first=0):
    today = datetime.date.today()
    return [(today + datetime.timedelta(days=i), day) for i, day in enumerate(days) if i >= first]


def now_text(fmt=None):
    now = datetime.datetime.now().astimezone().replace(second=0, microsecond=0)
    return now.strftime(fmt) if fmt else now.isoformat()


def hk_forecast(data, lang):
    hk, kinds = data["hk"], data["kinds"]
    days = [{"forecastDate": d.strftime("%Y%m%d"), "week": WEEKDAYS[lang][d.weekday()],
             "forecastWind": "", "forecastWeather": kinds[r["kind"]][lang],
             "forecastMaxtemp": {"value": r["max"], "unit": "C"}, "forecastMintemp": {"value": r["min"], "unit": "C"},
             "forecastMaxrh": {"value": r["rhMax"], "unit": "percent"}, "forecastMinrh": {"value": r["rhMin"], "unit": "percent"},
             "ForecastIcon": kinds[r["kind"]]["hk"]}
            for d, r in days_from_today(hk["days"], first=1)]  # the 9-day forecast starts tomorrow
    return {"generalSituation": hk["generalSituation"][lang], "weatherForecast": days, "updateTime": now_text()}


def hk_current(data, lang):
    cur = data["hk"]["current"]
    return {"temperature": {"data": [{"place": t[lang], "value": t["value"], "unit": "C"} for t in cur["temperatures"]],
                            "recordTime": now_text()},
            "humidity": {"data": [{"place": cur["temperatures"][0][lang], "value": cur["humidity"], "unit": "percent"}],
                         "recordTime": now_text()},
            "icon": [data["kinds"][cur["kind"]]["hk"]], "iconUpdateTime": now_text(),
            "warningMessage": cur["warnings"][lang] or "", "updateTime": now_text()}


def hk_aqhi(data):
    return [{"type": kind, "aqhi_min": a["min"], "aqhi_max": a["max"], "health_risk_min": a["riskMin"],
             "health_risk_max": a["riskMax"], "publish_date": now_text("%Y-%m-%d %H:00")}
            for kind, a in data["hk"]["aqhi"].items()]


def xml_value(tag, value, unit, type_=None):
    t = "<Type>%d</Type>" % type_ if type_ else ""
    return "<%s>%s<Value>%s</Value><MeasureUnit>%s</MeasureUnit></%s>" % (tag, t, value, escape(unit), tag)


def mo_forecast(data, lang):
    kinds, out = data["kinds"], []
    for d, r in days_from_today(data["mo"]["days"]):
        text = kinds[r["kind"]][lang]
        desc = text + ("。吹東北風。" if lang == "tc" else ". Moderate north-easterly winds.")
        out.append("<WeatherForecast><ValidFor>%s</ValidFor>%s%s%s%s<WeatherDescription>%s</WeatherDescription>"
                   "<c_DayOfWeek>%s</c_DayOfWeek><Icon><IconName>ww-c%02d.gif</IconName></Icon></WeatherForecast>"
                   % (d.isoformat(), xml_value("Temperature", r["max"], "°C", 1), xml_value("Temperature", r["min"], "°C", 2),
                      xml_value("Humidity", r["rhMax"], "%", 1), xml_value("Humidity", r["rhMin"], "%", 2),
                      escape(desc), WEEKDAYS[lang][d.weekday()], kinds[r["kind"]]["cwa"]))
    return '<?xml version="1.0" encoding="UTF-8"?><SevenDaysForecast>%s</SevenDaysForecast>' % "".join(out)


def mo_current(data, lang):
    cur = data["mo"]["current"]
    return ('<?xml version="1.0" encoding="UTF-8"?><ActualWeatherBrief><Custom><ValidFor>%s</ValidFor>%s%s'
            "<WindSpeed><Value>%d</Value><MeasureUnit>km/hr</MeasureUnit><WindSpeedDescription>%s</WindSpeedDescription></WindSpeed>"
            "<WindDirection><Value>%s</Value><MeasureUnit>deg</MeasureUnit><WindDescription>%s</WindDescription></WindDirection>"
            "<Icon><IconName>ww-c%02d.gif</IconName></Icon></Custom></ActualWeatherBrief>"
            % (now_text("%Y-%m-%d %H:00"), xml_value("Temperature", cur["temperature"], "°C"), xml_value("Humidity", cur["humidity"], "%"),
               cur["windSpeed"], "Moderate" if lang == "en" else "和緩", cur["windDirection"], escape(cur["windDescription"][lang]),
               data["kinds"][cur["kind"]]["cwa"]))


def tw_county(data, county):
    kinds, elements = data["kinds"], {}
    for d, r in days_from_today(data["tw"]["counties"].get(county, [])):
        start, end = d.isoformat() + "T06:00:00+08:00", d.isoformat() + "T18:00:00+08:00"
        night = (d + datetime.timedelta(days=1)).isoformat() + "T06:00:00+08:00"
        kind = kinds[r["kind"]]
        values = {"天氣現象": {"Weather": kind["tc"], "WeatherCode": "%02d" % kind["cwa"]},
                  "最高溫度": {"MaxTemperature": str(r["max"])}, "最低溫度": {"MinTemperature": str(r["min"])},
                  "紫外線指數": {"UVIndex": str(r["uv"]), "UVExposureLevel": "高量級" if r["uv"] >= 6 else "中量級"},
                  "平均相對濕度": {"RelativeHumidity": str(r["rh"])},
                  "天氣預報綜合描述": {"WeatherDescription": "%s。降雨機率 %d%%。溫度攝氏%d至%d度。" % (kind["tc"], r["pop"], r["min"], r["max"])}}
        for name, value in values.items():
            times = elements.setdefault(name, [])
            times.append({"StartTime": start, "EndTime": end, "ElementValue": [value]})
            times.append({"StartTime": end, "EndTime": night, "ElementValue": [value]})  # the night period
    location = [{"LocationName": county, "WeatherElement": [{"ElementName": n, "Time": t} for n, t in elements.items()]}] if elements else []
    return {"success": "true", "records": {"Locations": [{"LocationsName": "臺灣", "Location": location}]}}


def sg_outlook(data):
    forecasts = [{"date": d.isoformat(), "forecast": data["kinds"][r["kind"]]["sg"],
                  "temperature": {"low": r["min"], "high": r["max"]}, "relative_humidity": {"low": r["rhLow"], "high": r["rhHigh"]},
                  "wind": {"speed": {"low": r["windLow"], "high": r["windHigh"]}, "direction": r["windDirection"]}}
                 for d, r in days_from_today(data["sg"]["days"])]
    return {"items": [{"update_timestamp": now_text(), "forecasts": forecasts}], "api_info": {"status": "healthy"}}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        with open(self.server.data_file, encoding="utf-8") as f:
            data = json.load(f)
        name = url.path.rsplit("/", 1)[-1]
        lang = query.get("lang", "en") if query.get("lang") in ("en", "tc", "sc") else "en"
        if url.path.endswith("/weather.php") and query.get("dataType") == "fnd":
            self.answer(hk_forecast(data, lang))
        elif url.path.endswith("/weather.php") and query.get("dataType") == "rhrread":
            self.answer(hk_current(data, lang))
        elif url.path.endswith("/aqhi.json"):
            self.answer(hk_aqhi(data))
        elif name in ("c_7daysforecast.xml", "e_7daysforecast.xml"):
            self.answer(mo_forecast(data, "tc" if name[0] == "c" else "en"), "text/xml")
        elif name in ("c_actual_brief.xml", "e_actual_brief.xml"):
            self.answer(mo_current(data, "tc" if name[0] == "c" else "en"), "text/xml")
        elif url.path.endswith("/F-D0047-091"):
            self.answer(tw_county(data, query.get("locationName", "")))
        elif url.path.endswith("/4-day-weather-forecast"):
            self.answer(sg_outlook(data))
        else:
            self.send_error(404)

    def answer(self, body, content_type="application/json"):
        raw = (body if isinstance(body, str) else json.dumps(body, ensure_ascii=False)).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", content_type + "; charset=utf-8")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def log_message(self, fmt, *args):
        sys.stderr.write("weather feeds: " + (fmt % args) + "\n")


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "readings.json"))
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.data_file = args.data
    print("weather feeds on http://127.0.0.1:%d" % server.server_port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
