package com.quadazo.ccranch.service.weather.Model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The current weather at a place, as the weather service's "weather" answer gives it: the main
 * readings (temperature in the requested units) and the weather conditions with their icon codes
 * (e.g. "01d" clear day, "10n" rain at night).
 */
public class WeatherData {

    @SerializedName("main")
    private Main main;

    @SerializedName("weather")
    private List<Weather> weather = new ArrayList<>();

    public Main getMain() {
        return main;
    }

    public List<Weather> getWeather() {
        return weather;
    }

    public static class Main {

        @SerializedName("temp")
        private Double temp;

        public Double getTemp() {
            return temp;
        }
    }

    public static class Weather {

        @SerializedName("icon")
        private String icon;

        public String getIcon() {
            return icon;
        }
    }
}
