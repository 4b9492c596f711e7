package app.advertising;

/**
 * Plain mutable holder: version and count start at 0 and tag at null until set.
 */
final class Holder {
    private int version;
    private String tag;
    private int count;

    Holder() {
    }

    final int getVersion() {
        return this.version;
    }

    final void setVersion(int version2) {
        this.version = version2;
    }

    final void setTag(String tag2) {
        this.tag = tag2;
    }

    final String getTag() {
        return this.tag;
    }

    final void setCount(int count2) {
        this.count = count2;
    }

    final int getCount() {
        return this.count;
    }
}
