/*
 * Answers package questions for a fixed list of packages: whether one is installed, its version
 * code, which listed packages are present, and whether the service meets version thresholds.
 * isReleasePeriod narrows the package set here, and DppManager also uses it to skip setup for
 * certain packages and activities. The version helpers first confirm that the mode's service
 * package is installed, then compare the version code of a fixed service package, with -1 standing
 * for absent or unreadable.
 */
package app.dpp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.support.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class DppPackageChecker
{
	private static final String LOG_TAG = "b";
	
	/**
	 * Package set used outside the release period.
	 */
	private static final String[] ALL_PACKAGES =
	{
	    "com.zennolor.asc.cse.lch.drivepass",
		"com.zennolor.asc.cse.lch.dppservice",
		"com.zennolor.jp.drivetalker",
		"com.zennolor.asc.cse.poi.cocoico",
		"com.zennolor.asc.cse.lch.musicplayer4dp",
		"com.zennolor.asc.cse.lch.videoplayer4dp",
		"com.zennolor.asc.cse.lch.letsdoga4dp",
        "com.zennolor.jp.caravremote"
	};

	/**
	 * Narrower set returned by getInstalledServices during the release period.
	 */
	private static final String[] SERVICE_PACKAGES =
	{
			"com.zennolor.asc.cse.lch.dppservice",
			"com.zennolor.jp.drivetalker",
            "com.zennolor.jp.caravremote"
	};

	/**
	 * Returns -1 for null arguments, an uninstalled package or a lookup failure, so any threshold
	 * test such as 18 <= -1 fails.
	 */
	public static int getVersionCode(PackageManager packageManager, String packageName)
	{
		if(packageManager == null || packageName == null)
		{
			return -1;
		}

		if(false == isInstalled(packageManager, packageName))
		{
			return -1;
		}

		try
		{
			PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			return info.versionCode;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return -1;

	}
	
	public static ArrayList<PackageInfo> getInstalledServices(PackageManager packageManager)
	{
		ArrayList<PackageInfo> result = new ArrayList<PackageInfo>();
		List<PackageInfo> infos = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
		// Results follow this array's order rather than the installed list's, with at most one
		// entry per name.
		String[] packages = isReleasePeriod() ? SERVICE_PACKAGES : ALL_PACKAGES;
		for (String pckg : packages)
		{
			for (PackageInfo info : infos)
			{
				if (info.packageName.equals(pckg))
				{
					result.add(info);
					break;
				}
			}
		}
		return result;
	}

	public static boolean isReleasePeriod()
	{
		// SimpleDateFormat uses the default time zone, so the cutoff is local midnight of the
		// parsed day.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		// If parsing fails, the value stays 0, so every current time counts as inside the release
		// period.
		long releaseDate = 0;
		try
		{
			releaseDate = sdf.parse("20250901").getTime();
		}
		catch(ParseException e)
		{
			e.printStackTrace();
		}
		long now = System.currentTimeMillis();
		return now >= releaseDate;
	}

	/**
	 * Scans the whole list without stopping at a match; null arguments give false.
	 */
	public static boolean isInstalled(PackageManager packageManager, String packageName)
	{
		boolean isInstalled = false;
		if(packageManager != null && packageName != null)
		{
			List<ApplicationInfo> applicationInfoList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
			for(ApplicationInfo applicationInfo : applicationInfoList)
			{
				if(packageName.equals(applicationInfo.packageName))
				{
					isInstalled = true;
				}
			}
		}
		return isInstalled;
	}


	public static boolean isServiceInstalled(PackageManager packageManager)
	{
		String serviceAppPkgName;
		// The mode picks which package must be present.
		if (DppConstants.currentProduct == DppConstants.Mode.DRIVE_TALKER)
		{
			// DriveTalker
			serviceAppPkgName = "com.zennolor.jp.drivetalker";
		}
		else
		{
			// Other apps
			serviceAppPkgName = "com.zennolor.asc.cse.lch.dppservice";
		}

		boolean isInstalledServiceAppFlg = false;
		List<ApplicationInfo> applicationInfoList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA );
		for(ApplicationInfo applicationInfo: applicationInfoList)
		{
			if(serviceAppPkgName.equals(applicationInfo.packageName))
			{
				isInstalledServiceAppFlg = true;
				break;
			}
		}

		Logger.debug(LOG_TAG,
				"isInstalledServiceApp() : isInstalledServiceAppFlg = " + isInstalledServiceAppFlg);


		return isInstalledServiceAppFlg;
	}

	public static boolean isServiceNewerThan24(Context context)
	{
        if (!isServiceInstalled(context.getPackageManager()))
        {
            return false;
        }

        // Installation is checked for the mode's package, but the version is read from a fixed
        // package; if that package is missing, -1 makes the result false. Version 24 gives false
        // and 25 gives true.
        return 24 < DppPackageChecker.getVersionCode(context.getPackageManager(), "com.zennolor.asc.cse.lch.dppservice");
    }

	public static boolean isServiceVersionSupported(Context context)
    {
        if (!isServiceInstalled(context.getPackageManager()))
        {
            return false;
        }

        // Same pattern with an inclusive threshold: version 18 passes and 17 fails, while 24
        // passes here yet fails isServiceNewerThan24.
        return 18 <= DppPackageChecker.getVersionCode(context.getPackageManager(), "com.zennolor.asc.cse.lch.dppservice");
    }
}
