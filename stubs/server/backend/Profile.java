// Part of the stand-in for the app's HTTP backend, which cannot be had: one's own profile: file, texts, tags, price, head, covers, photos and voice introduction.
package backend;

import java.util.Map;

class Profile {
    static void routes(Map<String, Backend.Api> m) {
    }

    static Store store() {
        return Backend.store;
    }
}
