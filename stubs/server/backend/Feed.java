// Part of the stand-in for the app's HTTP backend, which cannot be had: the feed: says, voice posts and their lists.
package backend;

import java.util.Map;

class Feed {
    static void routes(Map<String, Backend.Api> m) {
    }

    static Store store() {
        return Backend.store;
    }
}
