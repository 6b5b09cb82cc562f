// Part of the stand-in for the app's HTTP backend, which cannot be had: browsing users: the hall's other lists, search, a user's page and what a visitor does there (visit, like, block, remark, report).
package backend;

import java.util.Map;

class Browse {
    static void routes(Map<String, Backend.Api> m) {
    }

    static Store store() {
        return Backend.store;
    }
}
