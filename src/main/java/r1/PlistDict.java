package r1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A plist dictionary whose entries are taken as a list, in plist order (the servers, the URL
 * rewrite rules).
 */
public class PlistDict extends SchemaEntry {

    public PlistDict(HashMap<String, SchemaEntry> values) {
        super(values);
    }

    public int getCount() {
        return getValues().size();
    }

    public List<SchemaEntry> getEntries() {
        // Returns a fresh list on each call, so changing it leaves the dictionary alone. Both
        // methods need a dictionary node, not a scalar.
        return new ArrayList<>(getValues().values());
    }
}
