package net.lanranor.contentmanager.callback.get;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.net.SocketTimeoutException;

import net.lanranor.AppgradeApplication;
import net.lanranor.contentmanager.RequestParams;
import net.lanranor.database.model.ralf.RequestJson;
import net.lanranor.database.table.UpdateDatabaseManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Base Callback class for the data loading and insert in the database
 */
public abstract class GenericCallback<T> implements Callback<RequestJson<T>> {

    /**
     * This is the extra key under which sendMessage puts the updated type.
     */
    public static final String KEY_TYPE_EXTRA = "net.lanranor.genericCallback.type";
    protected RequestParams mParams;

    public GenericCallback(RequestParams params) {
        // Get the request params with the request properties.
        mParams = params;
    }

    /**
     * A response with content saves it and then pages or finishes. A response with only errors
     * records the last update but sends no broadcast.
     */
    @Override
    public void success(RequestJson<T> requestJson, Response response) {

        // In this case the json shouldn't be null. Do the error handling in case of fail.
        if (requestJson == null)
            return;

        // Pass the T object retrieve in the success to a generic parser method.
        if (requestJson.content != null) {


            // Set the response lastUpdate variable.
            if (requestJson.last_update != 0) {
                // A last_update of 0 is treated as absent, so the previously stored value is kept.
                mParams.responseLastUpdate = requestJson.last_update;
            }

            saveData(requestJson);

            if (mParams.hasPagination) {
                getNextPage();
            } else {
                finishRequest();
            }

        } else if (requestJson.errors != null) {

            // An error reply sets the timestamp only when none has been recorded yet.
            if (mParams.responseLastUpdate == 0 && requestJson.last_update != 0)
                mParams.responseLastUpdate = requestJson.last_update;

            // Save last update.
            saveLastUpdate();

        }


    }

    /**
     * Method who finishes the request, after a success.
     */
    private void finishRequest() {
        saveLastUpdate();
        sendMessage();
    }


    @Override
    public void failure(RetrofitError error) {

        // Check if the error was caused by a connection timeout.
        if (isErrorSocketTimeoutException(error)) {

            // Try again, re-executing the service.
            retryRequest();

        } else if (isErrorNotFound(error)) {

            // A 404 counts as a completed request: the last update is saved and both broadcasts go
            // out.
            finishRequest();

        } else {

            // Send the broadcast indicating that the request is done and can count on a json with an error msg
            sendFinishedStatus();
        }

    }

    private final static int NOT_FOUND = 404;

    private boolean isErrorNotFound(RetrofitError error) {
        return error.getResponse() != null && error.getResponse().getStatus() == NOT_FOUND;
    }

    private void retryRequest() {
        // Only paginated requests retry, and only once. The flag is cleared before the retry so
        // that a second timeout does nothing. A non-paginated timeout sends no broadcast at all.
        if (mParams.hasPagination && mParams.isRequestFirstTry) {
            mParams.isRequestFirstTry = false;
            getPage();
        }
    }

    private boolean isErrorSocketTimeoutException(RetrofitError error) {
        // The class is compared exactly, so subclasses of SocketTimeoutException do not count as a
        // timeout.
        return error.getCause() != null && error.getCause().getClass().equals(SocketTimeoutException.class);
    }

    /**
     * Proceed to the next page in the request.
     */
    protected void getNextPage() {
        // Increment in 1 the page value.
        mParams.page += 1;
        // Paging continues until a response arrives with null content or an error ends the chain.
        getPage();
    }

    /**
     * Method to be override by the class and make the request to get the data.
     */
    protected abstract void getPage();

    /**
     * Method to be override by the class and save the data in the database.
     */
    protected abstract void saveData(RequestJson<T> requestJson);


    /**
     * Update the last_update from this content.
     */
    private void saveLastUpdate() {
        // Without a type there is nothing to key the stored timestamp on, so the save is skipped.
        if (!TextUtils.isEmpty(mParams.type))
            UpdateDatabaseManager.updateLastUpdateForEntityOrType(mParams.type, mParams.responseLastUpdate, mParams.eventSlug);
    }

    /**
     * Send broadcast to update the interface. Contains a Extra with the type updated.
     */
    void sendMessage() {

        Intent intent = new Intent("update");
        intent.putExtra(KEY_TYPE_EXTRA, mParams.type);

        LocalBroadcastManager.getInstance(AppgradeApplication.getContext()).sendBroadcast(intent);

        // Listeners waiting for completion get "REQUEST_DONE" after the "update" broadcast.
        sendFinishedStatus();
    }

    /**
     * Send the request finished status.
     */
    void sendFinishedStatus() {
        Intent intent = new Intent("REQUEST_DONE");
        LocalBroadcastManager.getInstance(AppgradeApplication.getContext()).sendBroadcast(intent);
    }

}
