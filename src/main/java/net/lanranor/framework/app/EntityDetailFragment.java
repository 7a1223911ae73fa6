/*
 * Shows one row's name and info, and titles the action bar with the name. The row is loaded in
 * onCreate from the arguments set by newInstance. For the "calendar" entity the row becomes a
 * ScheduleEntity, and an alarm switch reads and toggles its alarm. For any other entity the switch
 * is hidden.
 */
package net.lanranor.framework.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import net.lanranor.R;
import net.lanranor.appgrade.ongoing.Alarm;
import net.lanranor.model.Entity;
import net.lanranor.model.ScheduleEntity;

public class EntityDetailFragment extends ContentFragment {

    /**
     * The values go into the arguments Bundle rather than fields, so the system can restore them
     * when it recreates the fragment.
     */
    public static EntityDetailFragment newInstance(String entity, long id, String eventSlug) {
        Bundle arguments = new Bundle();
        arguments.putString("entity", entity);
        arguments.putLong("id", id);
        arguments.putString("eventSlug", eventSlug);
        EntityDetailFragment fragment = new EntityDetailFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String entity = getArguments().getString("entity");
        long id = getArguments().getLong("id");
        String eventSlug = getArguments().getString("eventSlug");
        // "calendar" gets ScheduleEntity for its alarm column. Any other entity name is queried as
        // a generic row of the table with that name. If no row matches, the name and info are
        // empty strings.
        mEntity = "calendar".equals(entity) ? new ScheduleEntity(id, eventSlug)
                : new Entity(entity, "_id = ? AND event_slug = ?", String.valueOf(id), eventSlug);
    }

    @Override
    protected Entity getEntity() {
        return mEntity;
    }

    @Override
    protected String getPageName() {
        return "Detail";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail, container, false);
        // The title and the first text view both show the row's name.
        getBaseActivity().configureActionBar(mEntity.getName());
        ((TextView) view.findViewById(R.id.detail_name)).setText(mEntity.getName());
        ((TextView) view.findViewById(R.id.detail_info)).setText(mEntity.getString("info"));
        Switch alarm = view.findViewById(R.id.detail_alarm);
        if (mEntity instanceof ScheduleEntity) {
            // The switch is checked before the listener is attached, so setting the stored state
            // does not fire a toggle.
            alarm.setChecked(((ScheduleEntity) mEntity).getAlarm());
            // Each user flip passes the new state to Alarm.INSTANCE with this same entity object.
            alarm.setOnCheckedChangeListener((button, checked) -> Alarm.INSTANCE.toggle((ScheduleEntity) mEntity, checked));
        } else {
            // The switch is removed from the layout rather than disabled for entities that have no
            // alarm.
            alarm.setVisibility(View.GONE);
        }
        return view;
    }
}
