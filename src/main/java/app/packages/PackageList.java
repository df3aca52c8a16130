package app.packages;

import java.util.Collection;
import java.util.HashSet;

/**
 * The packages the user owns, by id (case ignored).
 */
public class PackageList {
  private final HashSet<String> ids = new HashSet<>();

  public PackageList(Collection<String> packageIds) {
    for (String id : packageIds) {
      // Ids are stored lower-cased and looked up lower-cased, so "ABC" and "abc" match.
      ids.add(id.toLowerCase());
    }
  }

  public boolean isActive(String packageId) {
    // A null id is never active.
    return (packageId != null) && ids.contains(packageId.toLowerCase());
  }
}
