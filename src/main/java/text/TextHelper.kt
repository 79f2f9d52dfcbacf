/*
 * Stateless helpers that append text, numbers and chars to builders, format small strings, log,
 * write map pairs and compute hash-style products. Methods given a StringBuilder change the
 * caller's builder, and those that return a String return its whole content, including text that
 * was there before the call. The warning helpers log through media3's Log, while debugWithNumber
 * calls android.util.Log directly.
 */
package text

import androidx.fragment.app.Fragment
import androidx.media3.common.util.Log
import callbacks.Callback
import callbacks.LambdaTwo

// 字符串拼接、日志与 Map 写入的共用小工具
object TextHelper {

    /**
     * Appends a, b and c in that order to the caller's builder and returns nothing.
     */
    fun appendThree(sb: StringBuilder, a: String, b: String, c: String) {
        sb.append(a); sb.append(b); sb.append(c)
    }

    fun appendFour(sb: StringBuilder, a: String, b: String, c: String, d: String) {
        sb.append(a); sb.append(b); sb.append(c); sb.append(d)
    }

    fun warnWithNumber(value: Int, message: String, tag: String) {
        // The value follows the message, so "count=" and 5 log "count=5" under tag.
        Log.w(tag, StringBuilder(message).append(value).toString())
    }

    @JvmStatic
    fun putTwo(v1: Int, map: HashMap<String, in Int>, k1: String, v2: Int, k2: String) {
        // k1 is written before k2, so if the two keys are equal the map keeps v2.
        map[k1] = v1
        map[k2] = v2
    }

    /**
     * Int.hashCode() is the value itself, so this equals (value + hash) * multiplier. For 3, 4 and 31
     * it gives 217.
     */
    @JvmStatic
    fun intHashProduct(value: Int, hash: Int, multiplier: Int): Int {
        return (value.hashCode() + hash) * multiplier
    }

    fun scaleAndOffset(value: Int, factor: Int, divisor: Int, offset: Int): Int {
        // The steps run left to right with integer math: 7, 3, 2 and 1 give 21 / 2 = 10, then 11.
        // The multiply can overflow and wrap.
        return value * factor / divisor + offset
    }

    fun stringHashProduct(item: String, depth: Int, constant: Int): Int {
        // String.hashCode is used, so "a" (97), depth 1 and constant 2 give 196.
        return (item.hashCode() + depth) * constant
    }

    fun getFromEnd(list: ArrayList<*>, reverseIndex: Int): Any? {
        // reverseIndex 1 picks the last element. It must be between 1 and size, otherwise the list
        // throws IndexOutOfBoundsException.
        val reversedIndex = list.size - reverseIndex
        val element =  list[reversedIndex]
        return element
    }

    @JvmStatic
    fun cutEnds(length: Int, start: Int, message: String): String {
        // Drops start chars from the front and length chars from the end, so "abcdef" with start 1
        // and length 2 gives "bcd".
        val trimmed = message.substring(start, message.length - length)
        return trimmed
    }

    /**
     * Output order is prefix, first, separator, second, so "L", 3, "-" and 5 give "L3-5".
     */
    fun joinTwoNumbers(first: Int, second: Int, prefix: String, separator: String): String {
        val output = StringBuilder(prefix).append(first).append(separator).append(second).toString()
        return output
    }

    fun numberThenText(id: Int, text: String): String {
        // The id comes first: 7 and "x" give "7x".
        val labeledText = id.toString() + text
        return labeledText
    }

    fun textThenNumber(number: Int, first: String, second: String): String {
        // The number comes last: 3, "a" and "b" give "ab3".
        return first + second + number
    }

    fun appendTextAndNumber(status: Int, msg: String, sb: StringBuilder): String {
        sb.append(msg)
        sb.append(status)
        return sb.toString()
    }

    fun appendHex(num: Int, sb: StringBuilder): String {
        // Hex is lowercase, and negatives appear as two's complement: 255 gives "ff", -1 gives
        // "ffffffff".
        sb.append(Integer.toHexString(num))
        return sb.toString()
    }

    fun wrapFragment(prefix: String, fragment: Fragment, suffix: String): String {
        // The fragment is appended through its toString().
        return StringBuilder(prefix).append(fragment).append(suffix).toString()
    }

    fun appendCharToString(b: StringBuilder, endChar1: Char, label: String): String {
        // Only the char is appended, and the whole builder content is returned.
        b.append(endChar1)
        val result = b.toString()
        return result
    }

    fun appendNumberAndChar(sb: StringBuilder, value: Int, suffix: Char): String {
        sb.append(value)
        sb.append(suffix)
        return sb.toString()
    }

    fun appendTextAndChar(sb: StringBuilder, prefix: String, postfix: Char): String {
        sb.append(prefix)
        sb.append(postfix)
        return sb.toString()
    }

    fun appendFourToString(sb: StringBuilder, a:String, b: String, c: String, d: String): String {
        sb.append(a)
        sb.append(b)
        sb.append(c)
        sb.append(d)
        return sb.toString()
    }

    fun builderWithCapacity(capacity: Int, value: String): StringBuilder {
        // capacity only sizes the initial buffer, and the builder still grows past it.
        val sb = StringBuilder(capacity)
        sb.append(value)
        return sb
    }

    fun builderWithNumber(number: Int, first: String, second: String, third: String, suffix: String): StringBuilder {
        // "a", "b", "c", 4 and ")" give "abc4)".
        return StringBuilder(first).append(second).append(third).append(number).append(suffix)
    }

    fun newBuilderCheckedLambda(value: CharSequence, valueName: String, callback: Callback, callbackName: String, text: CharSequence?): StringBuilder {
        // Only text goes into the new builder; a null text appends "null".
        return StringBuilder().append(text)
    }

    fun newBuilderCheckedLambdaTwo(value: CharSequence, valueName: String, callback: LambdaTwo, callbackName: String, text: CharSequence?): StringBuilder {
        return StringBuilder().append(text)
    }

    fun newBuilderCheckedTwice(value: CharSequence, valueName: String, other: CharSequence, otherName: String, text: CharSequence?): StringBuilder {
        return StringBuilder().append(text)
    }

    fun invokeWithSum(arg1: Int, arg2: Int, call: Callback) {
        // The sum wraps on Int overflow before it reaches the callback.
        call.invoke(arg1 + arg2)
    }

    fun debugWithNumber(value: Int, message: String, tag: String) {
        android.util.Log.d(tag, StringBuilder(message).append(value).toString())
    }

    fun putBoth(v1: Int, map: HashMap<String, in Int>, k1: String, v2: Int, k2: String) {
        // Behaves the same as putTwo: k2 is written last, so it wins on equal keys.
        map[k1] = v1
        map[k2] = v2
    }

    fun warnWithText(message: String, suffix: String, tag: String) {
        Log.w(tag, StringBuilder(message).append(suffix).toString())
    }

    fun append(sb: StringBuilder, a: Int, b: String, c: Int, d: String) {
        // 1, ":", 2 and "s" append "1:2s".
        sb.append(a); sb.append(b); sb.append(c); sb.append(d)
    }
}
