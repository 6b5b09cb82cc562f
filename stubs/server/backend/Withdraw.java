// Part of the stand-in for the app's HTTP backend, which cannot be had: a host's income, withdraw account and withdrawals.
package backend;

import java.util.Map;

class Withdraw {
    static void routes(Map<String, Backend.Api> m) {
    }

    static Store store() {
        return Backend.store;
    }
}
