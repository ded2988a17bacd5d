package com.telvevel.client.base.domain.use_case

/**
 * Integer division truncates, so 5999 ms becomes "5".
 */
sealed class Query(internal val selection: String?, internal val selectionArgs: Array<String>?) {
    // time is given in milliseconds and compared in seconds
    class AfterTime(unixTime: Long) : Query("date_modified>?", arrayOf("${unixTime/1000}"))
}
