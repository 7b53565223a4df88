/*
 * Maps weather condition names to icon resources, ignoring case, and converts Kelvin to whole
 * degrees Celsius.
 */
package belnolor.belnolor.utils;

import belnolor.belnolor.R;

import java.util.Locale;

public class WeatherUtils {

    public static int getWeatherIdResource(String weatherValue) {
        switch (weatherValue.toUpperCase(Locale.ROOT)) {
            case "CLOUDS":
            case "FOG":
                return R.mipmap.ic_cloudy;
            case "DRIZZLE":
                return R.mipmap.drizzle;
            case "RAIN":
                return R.mipmap.rain;
            case "SNOW":
                return R.mipmap.snow;
            case "MIST":
                return R.mipmap.mist;
            case "CLEAR":
                return R.mipmap.sun;
            case "THUNDERSTORM":
                return R.mipmap.storm;
        }
        // -1 means no icon; a null name throws at toUpperCase.
        return -1;
    }

    public static int convertKelvinToCelsius(double kelvin){
        // 300 K gives 26.85, rounded to 27.
        return (int) Math.round(kelvin - 273.15);
    }
}
