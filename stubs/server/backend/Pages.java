// Part of the stand-in for the app's HTTP backend, which cannot be had: web pages, the background services' checks and the remaining screens.
package backend;

import java.util.Map;

class Pages {
    static void routes(Map<String, Backend.Api> m) {
    }

    static Store store() {
        return Backend.store;
    }
}
