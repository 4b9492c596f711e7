/*
 * Singleton holding a Placement, which groups a name, an integer priority and a list of Metrics,
 * each with a count, a total and a list of integer values. No method in this class assigns
 * placement, so getPlacement returns whatever other code has set, or null. Metrics and Placement
 * are inner classes, so their instances are created through a SettingsHolder, and their lists are
 * stored by reference as passed in.
 */
package app.advertising;

import java.util.List;

final class SettingsHolder {
    private static final SettingsHolder instance = new SettingsHolder();
    
    private Placement placement;

    static SettingsHolder getInstance() {
        return instance;
    }

    final Placement getPlacement() {
        return placement;
    }

    /**
     * Count, total and values are independent fields; nothing here keeps total equal to the sum of
     * values or count equal to their number.
     */
    final class Metrics {
        private int count;
        private int total;
        private List<Integer> values;

        final int getCount() {
            return count;
        }

        final void setCount(int count) {
            this.count = count;
        }

        final void setValues(List<Integer> values) {
            this.values = values;
        }

        final int getTotal() {
            return total;
        }

        final void setTotal(int total) {
            this.total = total;
        }

        final List<Integer> getValues() {
            return values;
        }
    }

    final class Placement {
        private List<SettingsHolder.Metrics> metrics;
        private String name;
        private int priority;

        final String getName() {
            return name;
        }

        final void setPriority(int priority) {
            this.priority = priority;
        }

        final void setName(String name) {
            this.name = name;
        }

        final void setMetrics(List<SettingsHolder.Metrics> metrics) {
            this.metrics = metrics;
        }

        final int getPriority() {
            return priority;
        }

        final List<SettingsHolder.Metrics> getMetrics() {
            return metrics;
        }
    }
}
