/*
 * Downloads one content type page by page from the generic endpoint, asking only for rows after
 * the last update time held for that type and event. Each page is saved into the table named after
 * the type. getPage and saveData are the hooks the download base calls.
 */
package net.lanranor.contentmanager.callback.get;

import java.util.function.Consumer;

import net.lanranor.contentmanager.RequestParams;
import net.lanranor.contentmanager.RequestsManager;
import net.lanranor.database.model.ralf.RawRow;
import net.lanranor.database.model.ralf.RequestJson;
import net.lanranor.database.table.TableQuery;

public class ContentCallback extends DownloadCallback<RawRow> {

    public ContentCallback(RequestParams params, Consumer<Boolean> onDone) {
        super(params, onDone);
    }

    @Override
    protected void getPage() {
        RequestsManager.client(mParams.eventSlug).getContent(mParams.type, mParams.page, getLastUpdate(), this);
    }

    @Override
    protected void saveData(RequestJson<RawRow> requestJson) {
        // The type doubles as the table name, so it must match a table such as calendar, mail or
        // subevent.
        new TableQuery(requestJson, mParams.type, mParams.eventSlug).update();
    }
}
