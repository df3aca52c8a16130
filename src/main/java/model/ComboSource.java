package model;

import java.util.List;

/**
 * One filter combo of a guide: its options and the prefix that turns an option id into the filter
 * value (prefix + id).
 */
public class ComboSource {
    /**
     * Joined before an option id; the result is what Poi.hasFilterValue tests.
     */
    private final String prefix;
    private final List<ComboOption> options;

    public ComboSource(String prefix, List<ComboOption> options) {
        this.prefix = prefix;
        // The list is stored as given, not copied.
        this.options = options;
    }

    public String getPrefix() {
        return prefix;
    }

    public List<ComboOption> getOptions() {
        return options;
    }
}
