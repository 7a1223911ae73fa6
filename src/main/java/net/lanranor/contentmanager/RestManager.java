/*
 * Builds Retrofit clients for the RalfRequest interface over OkHttp. Each client gets its own
 * cached thread pool and a lenient Gson converter. The event client targets baseUrl plus the event
 * slug, allows only HTTP/1.1 and signs requests with the credentials stored for that slug; the
 * generic client does neither. Both turn off HTTP keep-alive through a JVM-wide system property,
 * which stays set after the client is gone.
 */
package net.lanranor.contentmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.lanranor.AppgradeApplication;

import okio.Buffer;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.ConversionException;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedInput;

public class RestManager {

	public static RalfRequest createRalfClient(String baseUrl, final String eventSlug, final int timeout) {

		final OkHttpClient client = new OkHttpClient();
		client.setReadTimeout(timeout, TimeUnit.SECONDS);
		client.setConnectTimeout(timeout, TimeUnit.SECONDS);
		client.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
		System.setProperty("http.keepAlive", "false");

		// One pool is passed below as both the HTTP and the callback executor, so Callback methods
		// run on these pool threads and not on the Android main thread.
		final ExecutorService executorService = Executors.newCachedThreadPool();

		// Signs every request with the stored user credentials, when available.
		client.interceptors().add(
				(chain) -> {
					// Preferences are read again for each request, so credentials saved after this
					// client was built take effect without rebuilding it.
					SharedPreferences prefs = AppgradeApplication
							.getContext().getSharedPreferences(eventSlug, Context.MODE_PRIVATE);
					String username = prefs.getString("userUsername", "");
					String authorization = prefs.getString("userAuthorization", "");

					// If either value is missing, the request goes out unchanged and unsigned.
					if (TextUtils.isEmpty(username)
							|| TextUtils.isEmpty(authorization))
						return chain.proceed(chain.request());

					String method = chain.request().method();
					String url = chain.request().urlString();
					String body = "";
					// The body is copied into a buffer only when its length is known and positive;
					// a length of -1 or 0 leaves the body text used for signing as the empty
					// string.
					if (chain.request().body() != null && chain.request().body().contentLength() > 0) {
						Buffer buffer = new Buffer();
						chain.request().body().writeTo(buffer);
						body = buffer.readUtf8();
					}
					String authorizationHash = Authorization.get(method, url,
							body, username, authorization);

					return chain.proceed(chain.request().newBuilder()
							.addHeader("Authorization", authorizationHash)
							.build());
				});

		// The slug is appended with no separator, so baseUrl must end in a slash: a base ending in
		// /event/ and the slug expo give an endpoint ending in /event/expo.
		RestAdapter.Builder builder = new RestAdapter.Builder()
				.setClient(new OkClient(client))
				.setConverter(new LenientGsonConverter(new Gson()))
				.setEndpoint(baseUrl + eventSlug)
				.setExecutors(executorService, executorService);

		RestAdapter adapter = builder.build();
		adapter.setLogLevel(RestAdapter.LogLevel.NONE);

		return adapter.create(RalfRequest.class);
	}

	public static RalfRequest createRalfClient(String eventSlug, final int timeout) {
		// The "ralf.url" system property points the app at another server, such as a local stand-in.
		String baseUrl = System.getProperty("ralf.url", "https://api.example/api/v2/event/");
		return createRalfClient(baseUrl, eventSlug, timeout);
	}

	public static RalfRequest createGenericClient(String baseUrl, final int timeout) {

		final OkHttpClient client = new OkHttpClient();
		client.setReadTimeout(timeout, TimeUnit.SECONDS);
		client.setConnectTimeout(timeout, TimeUnit.SECONDS);
		System.setProperty("http.keepAlive", "false");

		final ExecutorService executorService = Executors.newCachedThreadPool();

		RestAdapter.Builder builder = new RestAdapter.Builder()
				.setClient(new OkClient(client))
				.setConverter(new LenientGsonConverter(new Gson()))
				.setEndpoint(baseUrl)
				.setExecutors(executorService, executorService);

		RestAdapter adapter = builder.build();
		adapter.setLogLevel(RestAdapter.LogLevel.NONE);

		return adapter.create(RalfRequest.class);
	}

	/**
	 * Parses response bodies with a lenient JsonReader, which accepts input that strict Gson
	 * parsing rejects, such as unquoted names or single-quoted strings.
	 */
	public static class LenientGsonConverter extends GsonConverter {

		private Gson mGson;

		public LenientGsonConverter(Gson gson) {
			super(gson);
			mGson = gson;
		}

		public LenientGsonConverter(Gson gson, String charset) {
			super(gson, charset);
			mGson = gson;
		}

		@Override
		public Object fromBody(TypedInput body, Type type) throws ConversionException {
			try {
				JsonReader jsonReader = new JsonReader(new InputStreamReader(body.in()));
				jsonReader.setLenient(true);
				// A body that parses but holds the wrong structure still throws Gson's own
				// exception, which is passed on once the stream is closed.
				Object result = mGson.fromJson(jsonReader, type);
				closeStream(body);
				return result;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				closeStream(body);
				throw e;
			}
			return super.fromBody(body, type);
		}

		/**
		 * Errors while closing are printed and swallowed, so they never replace the parse result
		 * or the exception being rethrown.
		 */
		private void closeStream(TypedInput body) {
			try {
				body.in().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
