/*
 * Builds a new Retrofit on each call and decodes replies with Gson; Retrofit rejects a base URL
 * whose path does not end in a slash.
 */
package network;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    public static Retrofit forUrl(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
