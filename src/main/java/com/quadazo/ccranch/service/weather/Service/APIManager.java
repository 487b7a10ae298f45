package com.quadazo.ccranch.service.weather.Service;

import com.quadazo.ccranch.service.weather.Model.WeatherData;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Retrofit client of the weather service (current weather by coordinates). The base URL comes
 * from the system property ccranch.weather.url when set.
 */
public class APIManager {

    public interface ApiService {
        @GET("weather")
        Call<WeatherData> getWeatherInfo(@Query("lat") String lat, @Query("lon") String lon, @Query("cnt") String cnt,
                                         @Query("appid") String appid, @Query("units") String units);
    }

    /**
     * The built service is cached together with the URL it was built for.
     */
    private static ApiService apiService;
    private static String apiServiceUrl;

    /**
     * The service for the current base URL, built again when the URL setting changed.
     */
    public static synchronized ApiService getApiService() {
        // The property is read on every call, so a change applies to the next call. A value set
        // there must end in "/" or Retrofit's baseUrl throws.
        String baseUrl = System.getProperty("ccranch.weather.url", "https://api.openweathermap.org/data/2.5/");
        if (apiService == null || !baseUrl.equals(apiServiceUrl)) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(new OkHttpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            apiService = retrofit.create(ApiService.class);
            apiServiceUrl = baseUrl;
        }
        return apiService;
    }
}
