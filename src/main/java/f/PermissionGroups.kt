/*
 * Holds Android runtime permission names as one array per permission group, each built once when
 * the object is first used. PHONE comes in two forms, one without the permissions that older
 * releases lack.
 */
package f

import android.Manifest

/**
 * The runtime permissions of each permission group.
 */
object PermissionGroups {
    val CALENDAR = arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)

    val CAMERA = arrayOf(Manifest.permission.CAMERA)

    /**
     * GET_ACCOUNTS counts as a contacts permission here.
     */
    val CONTACTS = arrayOf(
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.GET_ACCOUNTS
    )

    /**
     * Background location sits in the same group as fine and coarse location.
     */
    val LOCATION = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION
    )

    val MICROPHONE = arrayOf(Manifest.permission.RECORD_AUDIO)

    val PHONE = arrayOf(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_PHONE_NUMBERS,
        Manifest.permission.CALL_PHONE,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.WRITE_CALL_LOG,
        Manifest.permission.ADD_VOICEMAIL,
        Manifest.permission.USE_SIP,
        Manifest.permission.PROCESS_OUTGOING_CALLS,
        Manifest.permission.ANSWER_PHONE_CALLS
    )

    /**
     * Same as PHONE minus READ_PHONE_NUMBERS and ANSWER_PHONE_CALLS, both added in Android O, so
     * it has seven entries instead of nine.
     */
    val PHONE_BELOW_O = arrayOf(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.CALL_PHONE,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.WRITE_CALL_LOG,
        Manifest.permission.ADD_VOICEMAIL,
        Manifest.permission.USE_SIP,
        Manifest.permission.PROCESS_OUTGOING_CALLS
    )

    val SENSORS = arrayOf(Manifest.permission.BODY_SENSORS)

    val SMS = arrayOf(
        Manifest.permission.SEND_SMS,
        Manifest.permission.RECEIVE_SMS,
        Manifest.permission.READ_SMS,
        Manifest.permission.RECEIVE_WAP_PUSH,
        Manifest.permission.RECEIVE_MMS
    )

    /**
     * Read and write external storage are grouped together, so both are requested at once.
     */
    val STORAGE = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    val ACTIVITY_RECOGNITION = arrayOf(Manifest.permission.ACTIVITY_RECOGNITION)
}
