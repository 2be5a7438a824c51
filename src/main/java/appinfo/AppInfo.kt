package appinfo

import android.content.Context
import android.content.pm.PackageManager

object AppInfo {
    /** The application's manifest meta-data value under [key], or null when there is none. */
    fun get(context: Context, key: String): String? {
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // A value of any other type, such as a number, is returned in its string form.
        return info.metaData?.get(key)?.toString()
    }
}
