package com.telvevel.protocol.model.response

/**
 * How /user/media groups files; value is sent as group_type and orders DAY < MONTH < YEAR.
 */
enum class GroupType(val value: Int) {
    YEAR(3),
    MONTH(2),
    DAY(1),
    ALL(0)
}
