/*
 * Mutable pair of an integer code and a label, set directly through package-private fields.
 */
package app.advertising;

final class Record {
    int code;
    String label;

    Record() {
    }
}
