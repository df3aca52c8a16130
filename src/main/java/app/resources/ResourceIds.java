/*
 * Exposes the lifecycle library's view tree owner id as a constant.
 */
package app.resources;

import androidx.lifecycle.R;

public final class ResourceIds {

    public static final int view_tree_lifecycle_owner =
            R.id.view_tree_lifecycle_owner;
}
