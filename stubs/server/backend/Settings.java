// Part of the stand-in for the app's HTTP backend, which cannot be had: settings: privacy, shield, blacklist, week, who, set items, power, log off, cancel, suggestion, help and update.
package backend;

import java.util.Map;

class Settings {
    static void routes(Map<String, Backend.Api> m) {
    }

    static Store store() {
        return Backend.store;
    }
}
