/*
 * Serves as the Hilt application class and, at start-up, registers seven dialog classes with
 * ComposeDialogs once the base class's onCreate has run. The class keeps no state of its own
 * beyond what it inherits.
 */
package com.meltavex.nas.client.app;

import androidx.compose.runtime.internal.StabilityInferred;

import app.di.BaseApplication;

import com.meltavex.nas.client.ui.dialog.AlbumActionDialog;
import com.meltavex.nas.client.ui.dialog.CreateNasDialog;
import com.meltavex.nas.client.ui.dialog.DeviceOfflineDialog;
import com.meltavex.nas.client.ui.dialog.InputBottomDialog;
import com.meltavex.nas.client.ui.dialog.PicInfoDialog;
import com.meltavex.nas.client.ui.dialog.PickPicDialog;
import com.meltavex.nas.client.ui.dialog.RegisterDeviceDialog;
import com.telvevel.base.ui.dialog.ComposeDialogs;

import dagger.hilt.android.HiltAndroidApp;

@HiltAndroidApp
@StabilityInferred(
    parameters = 0
)
public final class ClientApplication extends BaseApplication {
    public static final int $stable = 0;

    @Override
    public void onCreate() {
        // Calling super first lets the base class and Hilt finish their setup before any dialog
        // class is registered.
        super.onCreate();
        //注册弹窗
        ComposeDialogs.Companion.registerDialog(PickPicDialog.class);
        ComposeDialogs.Companion.registerDialog(InputBottomDialog.class);
        ComposeDialogs.Companion.registerDialog(AlbumActionDialog.class);
        ComposeDialogs.Companion.registerDialog(PicInfoDialog.class);
        ComposeDialogs.Companion.registerDialog(DeviceOfflineDialog.class);
        ComposeDialogs.Companion.registerDialog(RegisterDeviceDialog.class);
        ComposeDialogs.Companion.registerDialog(CreateNasDialog.class);
    }
}
