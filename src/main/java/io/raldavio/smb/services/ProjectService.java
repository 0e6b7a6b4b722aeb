package io.raldavio.smb.services;

import io.raldavio.smb.models.common.KeyedItem;
import io.raldavio.smb.models.common.KeyedItemParent;

import java.util.List;

/**
 * Finds projects, plans, deployment projects and environments by key.
 */
public interface ProjectService {

    /** @return The items of the keys that exist, in the keys' order */
    List<KeyedItem> getByKeyFlat(List<String> keys);

    /** @return The project of a plan or job key with its top-level plan as only item; null when none */
    KeyedItemParent getBuildByKey(String key);

    /** @return The branch name of a plan or job key; null when it is not on a branch */
    String getBranchByKey(String key);
}
