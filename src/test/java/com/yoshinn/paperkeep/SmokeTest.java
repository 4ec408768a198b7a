package com.yoshinn.paperkeep;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import channels.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void access() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("com.yoshinn.paperkeep", a.getPackageName());
        Reply r = new Reply();
        a.messenger.send("paperkeep/photo_library", new MethodCall("access", Map.of()), r);
        assertEquals("ok denied", r.toString());
        assertEquals(34, a.getApplicationInfo().targetSdkVersion);
    }
}
