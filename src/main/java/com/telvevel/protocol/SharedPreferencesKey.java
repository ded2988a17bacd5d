/*
 * Kotlin-style object that exposes the string keys used for Android SharedPreferences entries,
 * such as device identity, token holder and last connection details, and one singleton INSTANCE.
 */
package com.telvevel.protocol;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(parameters = 0)
public final class SharedPreferencesKey {

   /**
    * Compose stability marker; the value 0 marks the class as stable for recomposition.
    */
   public static final int $stable = 0;
   @NotNull
   public static final String KEY_DEVICE_IDENTITY = "KEY_DEVICE_IDENTITY";
   @NotNull
   public static final String KEY_DEVICE_NAME = "KEY_DEVICE_NAME";
   @NotNull
   public static final String KEY_DEVICE_REMOTE_ID = "KEY_DEVICE_REMOTE_ID";
   @NotNull
   public static final String KEY_FIRST_FILE_MARK = "KEY_FIRST_FILE_MARK";
   /**
    * The stored key differs from the constant name, so renaming either side would stop reading
    * data already saved under "SP_KEY_FIRST_INIT".
    */
   @NotNull
   public static final String KEY_FIRST_INIT = "SP_KEY_FIRST_INIT";
   @NotNull
   public static final String KEY_LAST_CONNECT_SERVER = "KEY_LAST_CONNECT_SERVER";
   @NotNull
   public static final String KEY_LAST_MEDIA_ASYNC_TIME = "KEY_LAST_MEDIA_ASYNC_TIME";
   @NotNull
   public static final String KEY_LAST_RECORD_SMS_CODE_TIME = "KEY_LAST_RECORD_SMS_CODE_TIME";
   @NotNull
   public static final String KEY_LAST_SPACE = "KEY_LAST_SPACE";
   @NotNull
   public static final String KEY_REMOTE_CLIENT_AP = "KEY_REMOTE_CLIENT_AP";
   @NotNull
   public static final String KEY_ROOT_SHARE = "KEY_ROOT_SHARE";
   @NotNull
   public static final String KEY_TOKEN_HOLDER = "KEY_TOKEN_HOLDER";
   @NotNull
   public static final SharedPreferencesKey INSTANCE = new SharedPreferencesKey();
   @NotNull
   public static final String SP_KEY_AGREEMENT = "SP_KEY_AGREEMENT";

   /**
    * The private constructor leaves INSTANCE as the only object of this class.
    */
   private SharedPreferencesKey() {
   }
}
