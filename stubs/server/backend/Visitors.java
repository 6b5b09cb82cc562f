// Part of the stand-in for the app's HTTP backend, which cannot be had: visitors, likers, bad reviews, score, contribution value and flash.
package backend;

import java.util.Map;

class Visitors {
    static void routes(Map<String, Backend.Api> m) {
    }

    static Store store() {
        return Backend.store;
    }
}
