// Stand-in for the TalkingData analytics SDK (com.tendcloud.tenddata.TCAgent), which is not served
// by any registry. Calls are accepted and logged; nothing is sent anywhere.
package com.tendcloud.tenddata

import android.content.Context
import android.util.Log

object TCAgent {
    private const val TAG = "TCAgent"

    @JvmStatic
    fun init(context: Context) {
        Log.i(TAG, "init ${context.packageName}")
    }

    @JvmStatic
    fun onPageStart(context: Context, pageName: String) {
        Log.i(TAG, "page start $pageName")
    }

    @JvmStatic
    fun onPageEnd(context: Context, pageName: String) {
        Log.i(TAG, "page end $pageName")
    }

    @JvmStatic
    fun onLogin(profileId: String?, type: TDProfile.ProfileType, name: String?) {
        Log.i(TAG, "login $profileId $type $name")
    }

    @JvmStatic
    fun onRegister(profileId: String?, type: TDProfile.ProfileType, name: String?) {
        Log.i(TAG, "register $profileId $type $name")
    }
}
