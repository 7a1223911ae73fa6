/*
 * Downloads leads page by page from their own endpoint, using the stored last update time. Each
 * page is stored through LeadQuery instead of the generic table writer, since lead rows keep the
 * server id apart from the local id.
 */
package net.lanranor.contentmanager.callback.get;

import java.util.function.Consumer;

import net.lanranor.contentmanager.RequestParams;
import net.lanranor.contentmanager.RequestsManager;
import net.lanranor.database.model.ralf.RawLead;
import net.lanranor.database.model.ralf.RequestJson;
import net.lanranor.database.table.LeadQuery;

public class LeadCallback extends DownloadCallback<RawLead> {

    public LeadCallback(RequestParams params, Consumer<Boolean> onDone) {
        super(params, onDone);
    }

    @Override
    protected void getPage() {
        RequestsManager.client(mParams.eventSlug).getLeads(mParams.page, getLastUpdate(), this);
    }

    @Override
    protected void saveData(RequestJson<RawLead> requestJson) {
        new LeadQuery(requestJson, mParams.eventSlug).update();
    }
}
