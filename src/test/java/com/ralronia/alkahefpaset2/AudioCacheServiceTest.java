package com.ralronia.alkahefpaset2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    @Test
    public void startCreatesChannelMapAndReceivers() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        service.onStartCommand(new Intent("com.ralronia.alkahefpaset2.AudioCache.action.START"), 0, 1);
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("audio_cache"));
        assertTrue(service.getCacheDirectory().length() > 0);
        System.out.println(service.getCacheDirectory());
        System.out.println(app.getString(R.string.unable_to_delete_file, "x"));
        controller.destroy();
    }
}
