package model;

/**
 * One option of a ComboSource; id 0 is the default ("all") choice. Its label is what the combo
 * shows.
 */
public class ComboOption {
    /**
     * Appended to the ComboSource prefix to form a POI filter value.
     */
    private final long id;
    private final String label;

    public ComboOption(long id, String label) {
        this.id = id;
        this.label = label;
    }

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        return label;
    }
}
