/*
 * Reports true when the sequence is null or has length zero.
 */
package utils

object StringUtils {
    fun isEmpty(s: CharSequence?): Boolean = s.isNullOrEmpty()
}
