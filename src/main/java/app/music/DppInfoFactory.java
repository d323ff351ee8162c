/*
 * Builds the application description sent over the connection, using the physical display size
 * turned to landscape. buildAppInfo calls getRealDisplaySize and then fills in fixed values: app
 * type 0, the name from Constants.appName, a package name, Android with its release string,
 * UNAVAILABLE, an empty extra and item list, and 64 KiB send and receive buffers.
 */
package app.music;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.zennolor.asc.cse.lch.dppclient.dto.DppAppInfo;

import platform.Availability;
import platform.OsType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class DppInfoFactory {
    public static DppAppInfo buildAppInfo(Context context) {
        Point displaySize = getRealDisplaySize(context);
        int h, w;
        // Report the display in landscape orientation
        if (displaySize.x < displaySize.y) {
            // Swaps width and height so the longer side is reported as the width, so a 1080 by
            // 1920 portrait display is sent as 1920 by 1080.
            h = displaySize.x;
            w = displaySize.y;
            displaySize.x = w;
            displaySize.y = h;
        }
        DppAppInfo appInfo = new DppAppInfo();
        appInfo.setAppType((byte) 0);
        appInfo.setAppName(Constants.appName.toString());
        appInfo.setPackageName("com.zennolor.asc.cse.lch.dppclient");
        appInfo.setOsType(OsType.ANDROID);
        appInfo.setAvailability(Availability.UNAVAILABLE);
        appInfo.setOsVersion(Build.VERSION.RELEASE);
        appInfo.setScreenWidth(displaySize.x);
        appInfo.setScreenHeight(displaySize.y);
        appInfo.setExtra("");
        appInfo.setItemList(new ArrayList());
        appInfo.setSendBufferSize(65536);
        appInfo.setReceiveBufferSize(65536);
        return appInfo;
    }

    public static Point getRealDisplaySize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        try {
            // Display.getRealSize is looked up by reflection; it reports the full display size,
            // including system decoration areas.
            Method method = Display.class.getMethod("getRealSize", new Class[]{Point.class});
            Point outSize = new Point();
            method.invoke(display, new Object[]{outSize});
            return outSize;
        } catch (NoSuchMethodException e) {
            // Any reflection failure falls back to getWidth and getHeight, which can leave out
            // decoration areas.
            return new Point(display.getWidth(), display.getHeight());
        } catch (IllegalAccessException e) {
            return new Point(display.getWidth(), display.getHeight());
        } catch (IllegalArgumentException e) {
            return new Point(display.getWidth(), display.getHeight());
        } catch (InvocationTargetException e) {
            return new Point(display.getWidth(), display.getHeight());
        }
    }
}
