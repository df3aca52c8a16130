package app.session;

import java.util.Collections;
import java.util.Set;

/**
 * News part of a session answer: the guides with news for the user.
 */
public class NewsInfo {

    private final Set<Integer> guideIds;

    public NewsInfo(Set<Integer> guideIds) {
        // A read-only view: the caller's set is not copied, so later changes to it still show
        // through.
        this.guideIds = Collections.unmodifiableSet(guideIds);
    }

    public Set<Integer> getGuideIds() {
        return guideIds;
    }
}
