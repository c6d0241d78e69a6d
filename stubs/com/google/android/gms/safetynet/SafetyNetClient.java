// Stand-in for Google Play services' SafetyNet attestation client (SafetyNet.getClient(ctx)
// .attest(nonce, apiKey)) and Google's attestation server, neither of which can be had here; no
// API key is needed. The answer is a JWS (header.payload.signature, base64url) whose payload
// echoes the nonce (base64) and the calling package, with a verdict computed from this device:
// an su binary fails both ctsProfileMatch and basicIntegrity, a test-keys build fails
// ctsProfileMatch. It is not signed (Google's key can't be had): the third part is empty.
package com.google.android.gms.safetynet;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.File;

public class SafetyNetClient {

  /**
   * Android's binary folders. They are searched instead of $PATH: a test host may have its own
   * su on $PATH (this one does, in /usr/bin) while the Android device it emulates has none.
   */
  private static final String[] BIN_DIRS = {"/sbin/", "/system/bin/", "/system/xbin/",
      "/system/sbin/", "/system/bin/failsafe/", "/system/sd/xbin/", "/su/bin/", "/vendor/bin/",
      "/data/local/", "/data/local/bin/", "/data/local/xbin/"};

  private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

  private final Context context;

  public SafetyNetClient(Context context) {
    this.context = context;
  }

  /** @return a task with the attestation's JWS */
  public Task<String> attest(byte[] nonce) {
    boolean su = false;
    for (String dir : BIN_DIRS) {
      su |= new File(dir + "su").exists();
    }
    boolean testKeys = Build.TAGS != null && Build.TAGS.contains("test-keys");
    try {
      JSONObject payload = new JSONObject()
          .put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
          .put("apkPackageName", context.getPackageName())
          .put("ctsProfileMatch", !su && !testKeys)
          .put("basicIntegrity", !su);
      return Tasks.forResult(encode("{\"alg\":\"none\"}") + "." + encode(payload.toString()) + ".");
    } catch (Exception e) {
      return Tasks.forException(e);
    }
  }

  private static String encode(String s) throws Exception {
    return Base64.encodeToString(s.getBytes("UTF-8"), FLAGS);
  }
}
