/*
 * Mutable value object with a version, a tag and a count, each read and written through
 * package-private accessors with no validation.
 */
package app.advertising;

final class Holder {
    private int version;
    /**
     * Stays null until setTag is called.
     */
    private String tag;
    private int count;

    Holder() {
    }

    final int getVersion() {
        return this.version;
    }

    final void setVersion(int version) {
        this.version = version;
    }

    final void setTag(String tag) {
        this.tag = tag;
    }

    final String getTag() {
        return this.tag;
    }

    final void setCount(int count) {
        this.count = count;
    }

    final int getCount() {
        return this.count;
    }
}
