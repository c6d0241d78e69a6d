/*
 * Runs OkHttp requests on one shared client, either on the calling thread or in the background,
 * and repeats a request that fails with an IOException up to a given number of extra times.
 */
package com.jrummyapps.android.util;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class HttpUtils {

  private static final OkHttpClient CLIENT = new OkHttpClient();

  /** @return The client shared by all requests */
  public static OkHttpClient getClient() {
    return CLIENT;
  }

  /**
   * Runs the request, trying again up to {@code retries} more times when it fails with an
   * IOException. The last failure is thrown.
   */
  public static Response execute(Request request, int retries) throws IOException {
    // attempt counts the tries made so far: with retries 2 there are at most three calls, and
    // retries of 0 or less give a single try.
    for (int attempt = 0; ; attempt++) {
      try {
        // Each try makes a new Call, because an OkHttp call can run only once.
        return CLIENT.newCall(request).execute();
      } catch (IOException e) {
        if (attempt >= retries) {
          throw e;
        }
      }
    }
  }

  /**
   * Runs the request in the background, trying again up to {@code retries} more times when it
   * fails. The callback gets the response or the last failure.
   */
  public static void enqueue(final Request request, final int retries, final Callback callback) {
    CLIENT.newCall(request).enqueue(new Callback() {
      @Override public void onFailure(Call call, IOException e) {
        if (retries > 0) {
          // A retry starts a fresh call with one retry fewer, so the callback gets the Call of the
          // last attempt.
          enqueue(request, retries - 1, callback);
        } else {
          callback.onFailure(call, e);
        }
      }

      @Override public void onResponse(Call call, Response response) throws IOException {
        // Every response is passed on, whatever its status code; only transport failures are
        // retried.
        callback.onResponse(call, response);
      }
    });
  }
}
