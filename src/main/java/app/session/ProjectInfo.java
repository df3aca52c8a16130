package app.session;

import java.util.Collections;
import java.util.Set;

/**
 * Project part of a session answer: the packages the user owns.
 */
public class ProjectInfo {

    private final Set<String> purchases;

    public ProjectInfo(Set<String> purchases) {
        // A read-only view over the caller's set, not a copy.
        this.purchases = Collections.unmodifiableSet(purchases);
    }

    public Set<String> getPurchases() {
        return purchases;
    }

    /**
     * An exact match: ids are trimmed only when the list is split.
     */
    public boolean isPurchased(String packageId) {
        return purchases.contains(packageId);
    }
}
