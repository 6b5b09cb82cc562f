// Part of the stand-in for the app's HTTP backend, which cannot be had: invites, shares, red packets, host applications and roles.
package backend;

import java.util.Map;

class Invite {
    static void routes(Map<String, Backend.Api> m) {
    }

    static Store store() {
        return Backend.store;
    }
}
