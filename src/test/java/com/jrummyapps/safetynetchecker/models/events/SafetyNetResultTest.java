/*
 * Builds a SafetyNetHelper response from a hand-written payload and checks how SafetyNetResult
 * reads a verdict that the stub client never produces.
 */
package com.jrummyapps.safetynetchecker.models.events;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jrummyapps.android.safetynet.SafetyNetHelper;

import java.lang.reflect.Constructor;

import org.json.JSONObject;
import org.junit.Test;

public class SafetyNetResultTest {

  /**
   * A verdict the host's attestation never gives (it fails basic integrity only together with the
   * CTS profile): the CTS profile matches but basic integrity fails.
   */
  @Test public void failedBasicIntegrityMeansRootedAndNotPassed() throws Exception {
    Constructor<SafetyNetHelper.Response> response =
        SafetyNetHelper.Response.class.getDeclaredConstructor(JSONObject.class);
    // The JSONObject constructor can't be reached from here, so reflection opens it to feed the
    // payload directly.
    response.setAccessible(true);
    SafetyNetResult result = new SafetyNetResult(response.newInstance(
        new JSONObject().put("ctsProfileMatch", true).put("basicIntegrity", false)));
    assertFalse(result.passed);
    assertTrue(result.rooted);
  }
}
