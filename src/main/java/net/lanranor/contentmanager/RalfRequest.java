/*
 * Retrofit interface for the event server. Each method is asynchronous and answers through the
 * Callback it is given. The paged GETs take a page number and the last update time held for that
 * type, and return one page of rows.
 */
package net.lanranor.contentmanager;

import java.util.List;
import java.util.Map;

import net.lanranor.contentmanager.callback.post.jsonbody.NewPerson;
import net.lanranor.contentmanager.callback.put.jsonbody.PersonBody;
import net.lanranor.database.model.ralf.RawLead;
import net.lanranor.database.model.ralf.RawRow;
import net.lanranor.database.model.ralf.RequestJson;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedOutput;

/**
 * The calls of one event's REST server, relative to /api/v2/event/{slug}.
 */
public interface RalfRequest {

    /**
     * Login answer: the username and authorization that User.login stores, and the person's row,
     * which is stored like downloaded content.
     */
    class Login {
        public String username;
        public String authorization;
        public RawRow person;
    }

    @POST("/login")
    void login(@Body Map<String, String> credentials, Callback<Login> callback);

    /**
     * type is a path segment such as calendar, mail or subevent, and it also names the local table
     * the rows go to.
     */
    @GET("/{type}")
    void getContent(@Path("type") String type, @Query("page") int page, @Query("last_update") long lastUpdate,
                    Callback<RequestJson<RawRow>> callback);

    @GET("/lead")
    void getLeads(@Query("page") int page, @Query("last_update") long lastUpdate, Callback<RequestJson<RawLead>> callback);

    @GET("/person/{id}/hyperlink")
    void getPersonHyperlinks(@Path("id") long id, Callback<RequestJson<RawRow>> callback);

    /**
     * The answer is a list of ids. RequestsManager passes the body's own id as the path id.
     */
    @PUT("/person/{id}")
    void editPerson(@Path("id") long id, @Body PersonBody person, Callback<List<Long>> callback);

    @POST("/person")
    void createOrUpdatePerson(@Body NewPerson person, Callback<List<Long>> callback);

    /**
     * The image is sent as raw bytes. The answer is the entity's row, from which the new photo URL
     * is read.
     */
    @POST("/{entity}/{id}/image")
    void uploadImage(@Path("entity") String entity, @Path("id") long id, @Body TypedOutput image, Callback<RawRow> callback);
}
