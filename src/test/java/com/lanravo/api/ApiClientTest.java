/*
 * Checks that a failed login turns the server's 400 reply into a LanravoError whose message is the
 * status line and whose getErrors() holds the single error parsed from the response body.
 */
package com.lanravo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lanravo.TestHost;
import com.lanravo.model.Error;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import retrofit.LanravoError;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    @Rule
    public TestHost host = new TestHost();

    @Test
    public void aServerErrorBodyReachesLanravoError() {
        AtomicReference<LanravoError> failure = new AtomicReference<>();
        ApiClient.getInstance(host.app).login("lana", "wrong", new LanravoCallback<OAuthApi.Grant>(null, false) {
            @Override
            public void success(OAuthApi.Grant grant) {
            }

            @Override
            public void failure(LanravoError error) {
                failure.set(error);
            }
        });
        // The callback runs asynchronously, and only failure records anything, so the test polls
        // until it has fired.
        TestHost.waitFor(() -> failure.get() != null);

        assertEquals("400 Bad Request", failure.get().getMessage());
        Error[] errors = failure.get().getErrors();
        assertEquals(1, errors.length);
        assertNotNull(errors[0].message);
    }
}
