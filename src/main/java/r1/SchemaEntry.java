package r1;

import java.util.HashMap;

/**
 * A node of the app-data plist: a scalar (string, number or boolean, kept as its text) or a
 * dictionary of named nodes.
 */
public class SchemaEntry {
    private final String value;
    private final HashMap<String, SchemaEntry> values;

    public SchemaEntry(String value) {
        this.value = value;
        this.values = null;
    }

    /**
     * Exactly one of value and values is set. A dictionary's toString() is null, and a scalar's
     * getValues() is null.
     */
    protected SchemaEntry(HashMap<String, SchemaEntry> values) {
        this.value = null;
        this.values = values;
    }

    /**
     * The named nodes of a dictionary, in plist order; null for a scalar.
     */
    public HashMap<String, SchemaEntry> getValues() {
        return values;
    }

    /**
     * The scalar's text; "true" or "false" for a boolean.
     */
    @Override
    public String toString() {
        return value;
    }
}
