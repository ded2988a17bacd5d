/*
 * Holds a calendar date as separate day, month and year numbers.
 */
package com.meltavex.nas.client.viewmodel

data class DateGroup(val day: Int, val month: Int, val year: Int)
