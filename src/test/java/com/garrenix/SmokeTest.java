package com.garrenix;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void appResources() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("Statuses", app.getString(R.string.app_name));
        standin.StandInServer.start();
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://statuses.example/x").openConnection();
        assertEquals(404, c.getResponseCode());
    }
}
