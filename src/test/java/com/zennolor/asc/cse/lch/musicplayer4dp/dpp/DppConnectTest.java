/*
 * Checks what DppManager sends when the service connects. While the release-period check holds, a
 * resumed AppInfo neither starts nor binds the service. DppLink.connect then delivers the binder
 * directly. The DppServiceStandIn must have received a listener, the app info, a disabled status
 * and the client name.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.dpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;

import com.zennolor.asc.cse.lch.dppclient.dto.DppAppInfo;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.AppInfo;

import app.music.Constants;
import host.dpp.DppServiceStandIn;
import platform.OsType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DppConnectTest {

    @Test
    public void managerRegistersAndSendsAppInfoStatusAndClientName() {
        DppLink.reset();
        AppInfo screen = Robolectric.buildActivity(AppInfo.class).setup().get();
        // The release period: the resumed screen neither starts nor binds the service.
        assertNull(shadowOf(DppLink.app()).getNextStartedService());
        assertTrue(shadowOf(DppLink.app()).getBoundServiceConnections().isEmpty());

        // The screen's class name is passed as the client name, as resume would have saved it.
        DppServiceStandIn service = DppLink.connect(screen.getComponentName().getClassName());

        assertNotNull(service.listener);
        DppAppInfo info = service.appInfo;
        assertEquals(Constants.appName.toString(), info.getAppName());
        assertEquals(OsType.ANDROID, info.getOsType());
        assertEquals(Build.VERSION.RELEASE, info.getOsVersion());
        // The portrait display (320x470) is reported in landscape.
        assertEquals(470, info.getScreenWidth());
        assertEquals(320, info.getScreenHeight());
        // The manager reports status as disabled right after connecting.
        assertEquals(Boolean.FALSE, service.statusEnabled);
        // The client name reaches the service unchanged.
        assertEquals(AppInfo.class.getName(), service.clientName);
    }
}
