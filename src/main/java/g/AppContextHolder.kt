package g

import android.app.Application

/**
 * The running Application, for code that has no Context at hand.
 */
object AppContextHolder {
    fun getApp(): Application {
        // ActivityThread knows the application of this process once it is created.
        return Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication")
            .invoke(null) as Application
    }
}
