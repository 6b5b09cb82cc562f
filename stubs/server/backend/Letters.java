// Part of the stand-in for the app's HTTP backend, which cannot be had: letters and notices.
package backend;

import java.util.Map;

class Letters {
    static void routes(Map<String, Backend.Api> m) {
    }

    static Store store() {
        return Backend.store;
    }
}
