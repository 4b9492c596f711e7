/*
 * Mutable holder pairing a name string with a value string; both start null and change only
 * through the plain setters.
 */
package app.advertising;

public final class ClientInfo {
    private String value;
    private String name;

    public final String getValue() {
        return this.value;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }
}
