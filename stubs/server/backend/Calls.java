// Part of the stand-in for the app's HTTP backend, which cannot be had: paid voice calls: checks, bills, the calls list and the call settings.
package backend;

import java.util.Map;

class Calls {
    static void routes(Map<String, Backend.Api> m) {
    }

    static Store store() {
        return Backend.store;
    }
}
