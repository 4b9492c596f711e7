/*
 * Plain mutable holder for two boxed counts, their value lists, and ClientInfo entries.
 */
package app.advertising;

import java.util.List;

final class Counters {
    Integer high;
    List<Integer> highValues;
    List<ClientInfo> entries;
    Integer low;
    List<Integer> lowValues;

    Counters() {
    }
}
