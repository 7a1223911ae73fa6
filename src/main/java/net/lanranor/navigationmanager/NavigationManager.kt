package net.lanranor.navigationmanager

import net.lanranor.appgrade.main.MainActivity
import net.lanranor.framework.app.BaseActivity
import net.lanranor.framework.app.EntityDetailFragment
import net.lanranor.framework.app.EntityListFragment
import net.lanranor.model.Entity

object NavigationManager {

    /**
     * Opens the list of the entity's rows in the current event.
     */
    fun open(activity: BaseActivity, entity: String, listType: String) {
        activity.switchContent(EntityListFragment.newInstance(entity, listType))
    }

    /**
     * Opens the row's detail; a sub-event becomes the current event instead.
     */
    fun open(activity: BaseActivity, entity: String, id: Long, eventSlug: String) {
        // A sub-event needs a MainActivity, since any other activity fails the cast.
        if (entity == "subevent") {
            // Looked up only for its slug, which names the event to switch to.
            val subevent = Entity(entity, "_id = ? AND event_slug = ?", id.toString(), eventSlug)
            (activity as MainActivity).prepareToChangeEvent(subevent.getString("slug"))
        } else {
            activity.switchContent(EntityDetailFragment.newInstance(entity, id, eventSlug))
        }
    }
}
