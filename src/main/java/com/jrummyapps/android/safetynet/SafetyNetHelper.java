/*
 * A one-shot check. with() wraps an Activity, setCallback stores the receiver, and run() makes a
 * fresh nonce, requests an attestation and reports when the task completes. A result that can't be
 * split, decoded or parsed goes to onError; any other result goes to onResponse with a
 * ResponseError or null. setCallback has to be called before the task completes, because the
 * listener reads the field only then.
 */
package com.jrummyapps.android.safetynet;

import android.app.Activity;
import android.util.Base64;

import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

import java.security.SecureRandom;

/**
 * Runs a SafetyNet attestation for this app: a random nonce is sent, the answer's JWS payload is
 * read into a {@link Response} and its nonce and package are checked against the request.
 */
public class SafetyNetHelper {

  /** Code passed to {@link Callback#onError(int, String)} when no readable answer came back. */
  public static final int ERROR_ATTESTATION = 1;

  public static SafetyNetHelper with(Activity activity) {
    return new SafetyNetHelper(activity);
  }

  private final Activity activity;
  private Callback callback;

  private SafetyNetHelper(Activity activity) {
    this.activity = activity;
  }

  public SafetyNetHelper setCallback(Callback callback) {
    this.callback = callback;
    return this;
  }

  /** Starts the check. The callback is called on the main thread. */
  public void run() {
    // A new random nonce for each run, so each answer must echo the bytes of its own request.
    final byte[] nonce = new byte[32];
    new SecureRandom().nextBytes(nonce);
    new SafetyNetClient(activity).attest(nonce).addOnCompleteListener(new OnCompleteListener<String>() {
      @Override public void onComplete(Task<String> task) {
        Response response;
        try {
          // The result has the form header.payload.signature, and index 1 is the payload. The
          // regex "\\." is needed because a bare "." would match any character.
          String payload = task.getResult().split("\\.")[1];
          // The payload uses the URL-safe Base64 alphabet; the decoded bytes are read as UTF-8
          // JSON.
          response = new Response(new JSONObject(new String(Base64.decode(payload, Base64.URL_SAFE), "UTF-8")));
        } catch (Exception e) {
          // String.valueOf turns a null message into the text "null" rather than passing null on.
          callback.onError(ERROR_ATTESTATION, String.valueOf(e.getMessage()));
          return;
        }
        ResponseError error = null;
        // The answer's nonce is compared with the standard Base64 of the sent bytes, with no line
        // wraps. The nonce is checked first, so an answer that fails both checks reports
        // NONCE_MISMATCH.
        if (!Base64.encodeToString(nonce, Base64.NO_WRAP).equals(response.nonce)) {
          error = ResponseError.NONCE_MISMATCH;
        } else if (!activity.getPackageName().equals(response.apkPackageName)) {
          error = ResponseError.PACKAGE_NAME_MISMATCH;
        }
        callback.onResponse(response, error);
      }
    });
  }

  public interface Callback {

    void onError(int errorCode, String errorMessage);

    /** @param error null when the answer's nonce and package match the request */
    void onResponse(Response response, ResponseError error);
  }

  /** Why an answer does not belong to the request. */
  public enum ResponseError {
    NONCE_MISMATCH,
    PACKAGE_NAME_MISMATCH
  }

  /** The payload of an attestation answer. */
  public static class Response {

    public final String nonce;
    public final String apkPackageName;
    public final boolean ctsProfileMatch;
    public final boolean basicIntegrity;

    /**
     * optString and optBoolean don't throw on missing keys, so an incomplete payload fails the
     * checks in run() rather than reaching onError.
     */
    Response(JSONObject json) {
      nonce = json.optString("nonce");
      apkPackageName = json.optString("apkPackageName");
      ctsProfileMatch = json.optBoolean("ctsProfileMatch");
      basicIntegrity = json.optBoolean("basicIntegrity");
    }
  }
}
