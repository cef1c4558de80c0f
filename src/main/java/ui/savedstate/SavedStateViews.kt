package ui.savedstate

import android.view.View
import androidx.savedstate.R
import androidx.savedstate.SavedStateRegistryOwner

/**
 * Set the [SavedStateRegistryOwner] associated with this [View] using a tag.
 *
 * @param savedStateRegistryOwner The [SavedStateRegistryOwner] to set on this [View]
 */
public fun View.setViewTreeSavedStateRegistryOwner(savedStateRegistryOwner: SavedStateRegistryOwner?) =
    setTag(R.id.view_tree_saved_state_registry_owner, savedStateRegistryOwner)
