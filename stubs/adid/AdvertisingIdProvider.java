/*
 * Stand-in for the device's advertising-id service, an ad service that is not here: it answers
 * an id made once per process.
 */
package adid;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

import exceptions.AdvertisingException;

public class AdvertisingIdProvider {
    private static final String PROCESS_ID = UUID.randomUUID().toString();

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static Info getAdvertisingInfo(Context context) throws IOException, AdvertisingException {
        return new Info(PROCESS_ID);
    }
}
