// Part of the stand-in for the app's HTTP backend, which cannot be had: gifts, coins, top-up and refunds.
package backend;

import java.util.Map;

class Gifts {
    static void routes(Map<String, Backend.Api> m) {
    }

    static Store store() {
        return Backend.store;
    }
}
