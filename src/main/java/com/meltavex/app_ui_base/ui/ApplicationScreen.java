/*
 * Enumerates the app's navigable screens, each constant wrapping one BaseScreen built from a path
 * string and further fixed arguments. Callers choose a constant and read its BaseScreen through
 * getInfo. Each BaseScreen is created once, when the enum class initializes, and the enum keeps no
 * other state.
 */
package com.meltavex.app_ui_base.ui;

import com.meltavex.app_ui_base.util.BaseScreen;

import org.jetbrains.annotations.NotNull;

public enum ApplicationScreen {

    /**
     * NAS_PAGE_WELCOME and PAGE_WELCOME both use the path "/welcome", and PAGE_MAIN's path also
     * starts with "/main", yet their other arguments differ, so a path string alone does not pick
     * out one constant.
     */
    NAS_INIT_SPACE(new BaseScreen("/init_space", 0, 0, false, false, false, 62, null)),
    NAS_MAIN(new BaseScreen("/main", 0, 0, false, false, false, 62, null)),
    NAS_PAGE_WELCOME(new BaseScreen("/welcome", 0, 0, false, false, false, 62, null)),
    EXTRA_SETTING(new BaseScreen("/setting/extra", 0, 0, false, false, false, 62, null)),

    PAGE_WELCOME(new BaseScreen("/welcome", 0, 2, false, false, false, 26, null)),
    SMS_CODE_SAFE_VERIFY(new BaseScreen("/code_safe_verify", 0, 1, false, false, false, 26, null)),
    PAGE_BIND_DEVICE_LIST(new BaseScreen("/bind_device_list", 0, 0, false, false, false, 30, null)),
    /**
     * This is the only path here with a placeholder, {deviceId}, in a query part; every other path
     * is a plain string.
     */
    PAGE_MAIN(new BaseScreen("/main?deviceId={deviceId}", 0, 0, false, false, false, 62, null)),
    PAGE_MEDIA_MAIN(new BaseScreen("/media/main", 0, 0, false, false, false, 62, null)),
    PAGE_MEDIA_DETAIL(new BaseScreen("/media/main/detail", 0, 0, false, false, false, 62, null)),
    PAGE_ALBUM_MEDIA_LOCATION(new BaseScreen("/media/album/location", 0, 0, false, false, false, 62, null)),
    PAGE_ALBUM_MEDIA_MAIN(new BaseScreen("/media/album/main", 0, 0, false, false, false, 62, null)),

    // 成员管理
    PAGE_MEMBER(new BaseScreen("/member", 0, 0, false, false, false, 62, null)),
    /**
     * These paths nest under PAGE_MEMBER's "/member", and the remote-file picker nests one level
     * further under "/member/detail".
     */
    PAGE_MEMBER_LIST(new BaseScreen("/member/list", 0, 0, false, false, false, 62, null)),
    PAGE_MEMBER_DETAIL(new BaseScreen("/member/detail", 0, 0, false, false, false, 62, null)),
    PAGE_MEMBER_PICK_REMOTE_FILE(new BaseScreen("/member/detail/pick_from_remote", 0, 0, false, false, false, 62, null)),

    //设置
    PAGE_SETTING_AUTO_BACKUP(new BaseScreen("/setting/auto_backup", 0, 1, false, false, false, 58, null)),
    PAGE_SETTING_AUTO_BACKUP_TARGET(new BaseScreen("/setting/auto_backup/target", 0, 0, false, false, false, 62, null)),
    //共享空间权限设置
    PAGE_SETTING_SHARE_SPACE(new BaseScreen("/setting/share_space", 0, 1, false, false, false, 58, null)),

    PAGE_SETTING(new BaseScreen("/setting", 0, 0, false, false, false, 62, null)),
    PAGE_ACCOUNT_SETTING(new BaseScreen("/setting/account", 0, 0, false, false, false, 62, null)),
    PAGE_ACCOUNT_SETTING_PHONE(new BaseScreen("/setting/account/phone", 0, 0, false, false, false, 62, null)),


    PAGE_UPLOAD_TASK(new BaseScreen("/upload_task", 0, 0, false, false, false, 62, null)),


    /**
     * A second folder picker, "/upload/pick_folder", follows below with different arguments, and
     * the two are separate constants.
     */
    PAGE_SETTING_PICK_FOLDER(new BaseScreen("/pick_folder", 0, 1, false, false, false, 58, null)),
    PAGE_PICK_MEDIA_LIST(new BaseScreen("/upload/pick_media/list", 0, 1, false, false, false, 58, null)),
    PAGE_PICK_MEDIA_DETAIL(new BaseScreen("/upload/pick_media/detail", 0, 0, false, false, false, 62, null)),
    PAGE_UPLOAD_PICK_FOLDER(new BaseScreen("/upload/pick_folder", 0, 0, false, false, false, 62, null)),

    PAGE_UPLOAD_CUSTOM_FOLDER(new BaseScreen("/upload/custom_folder", 0, 0, false, false, false, 62, null)),
    /**
     * From here on the last argument is 14 or 10, while most constants above pass 62.
     */
    PAGE_SPLASH(new BaseScreen("/splash", 0, 0, false, false, false, 14, null)),
    //通用的用于加载web页面的页面组件
    COMMON_PAGE_WEB(new BaseScreen("/web/content", 0, 1, false, false, false, 10, null)),
    //系统权限设置跳转
    SYSTEM_PERMISSION_SETTING(new BaseScreen("/setting/permission", 0, 0, false, false, false, 14, null)),
    // 意见反馈
    PAGE_FEED_BACK(new BaseScreen("/web/feed_back", 0, 1, false, false, false, 10, null)),
    //官方交流群
    PAGE_OFFICIAL_GROUP(new BaseScreen("/wechat", 0, 0, false, false, false, 14, null)),
    //关于我们
    PAGE_ABOUT(new BaseScreen("/about", 0, 0, false, false, false, 14, null));
    /**
     * Assigned once in the constructor and never changed, and every constant passes a newly
     * created BaseScreen.
     */
    @NotNull
    private final BaseScreen info;

    ApplicationScreen(BaseScreen info){
        this.info = info;
    }

    /**
     * Returns the stored BaseScreen reference itself, so repeated calls on one constant yield the
     * same object.
     */
    @NotNull
    public final BaseScreen getInfo() {
        return info;
    }
}
