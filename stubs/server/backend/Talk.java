// Part of the stand-in for the app's HTTP backend, which cannot be had: the talk topics, their messages, replies, praise and rewards.
package backend;

import java.util.Map;

class Talk {
    static void routes(Map<String, Backend.Api> m) {
    }

    static Store store() {
        return Backend.store;
    }
}
