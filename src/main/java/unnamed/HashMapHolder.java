/*
 * Holds no fields; constructing one allocates a single empty HashMap.
 */
package unnamed;

import java.util.HashMap;

final class HashMapHolder {

    public HashMapHolder() {
        new HashMap<>();
    }
}
