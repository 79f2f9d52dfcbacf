package text

import androidx.fragment.app.Fragment
import androidx.media3.common.util.Log
import callbacks.Callback
import callbacks.LambdaTwo

// 字符串拼接、日志与 Map 写入的共用小工具
object TextHelper {

    fun appendThree(sb: StringBuilder, a: String, b: String, c: String) {
        sb.append(a); sb.append(b); sb.append(c)
    }

    fun appendFour(sb: StringBuilder, a: String, b: String, c: String, d: String) {
        sb.append(a); sb.append(b); sb.append(c); sb.append(d)
    }

    fun warnWithNumber(value: Int, message: String, tag: String) {
        Log.w(tag, StringBuilder(message).append(value).toString())
    }

    /**
     * If k1 equals k2, v2 overwrites v1.
     */
    @JvmStatic
    fun putTwo(v1: Int, map: HashMap<String, in Int>, k1: String, v2: Int, k2: String) {
        map[k1] = v1
        map[k2] = v2
    }

    /**
     * Int.hashCode() is the value itself, so this equals (f1 + f2) * placeholder. For 3, 4 and 31
     * it gives 217.
     */
    @JvmStatic
    fun intHashProduct(f1: Int, f2: Int, placeholder: Int): Int {
        return (f1.hashCode() + f2) * placeholder
    }

    /**
     * The multiply comes before the integer division, so truncation happens once at the end. For
     * 7, 10, 3 and 2: 70 / 3 = 23, plus 2 gives 25. Large products overflow Int and wrap.
     */
    fun scaleAndOffset(quality: Int, increment: Int, scale: Int, initialValue: Int): Int {
        return quality * increment / scale + initialValue
    }

    fun stringHashProduct(item: String, depth: Int, constant: Int): Int {
        return (item.hashCode() + depth) * constant
    }

    /**
     * reverseIndex counts from the end starting at 1. With size 4, reverseIndex 1 reads index 3.
     * Passing 0, or a value above size, throws IndexOutOfBoundsException.
     */
    fun getFromEnd(widths: ArrayList<*>, reverseIndex: Int): Any? {
        val reversedIndex = widths.size - reverseIndex
        val currentWidth =  widths[reversedIndex]
        return currentWidth
    }

    /**
     * Drops start chars from the front and length chars from the back, so "[abc]" with start 1 and
     * length 1 gives "abc". It throws when start exceeds message.length minus length.
     */
    @JvmStatic
    fun cutEnds(length: Int, start: Int, message: String): String {
        val trimmed = message.substring(start, message.length - length)
        return trimmed
    }

    /**
     * Output order is remark, lineCount, format, trim, so "L", 3, "-" and 5 give "L3-5".
     */
    fun joinTwoNumbers(lineCount: Int, trim: Int, remark: String, format: String): String {
        val output = StringBuilder(remark).append(lineCount).append(format).append(trim).toString()
        return output
    }

    fun numberThenText(id: Int, text: String): String {
        val labeledText = id.toString() + text
        return labeledText
    }

    fun textThenNumber(number: Int, first: String, second: String): String {
        return first + second + number
    }

    /**
     * The caller's builder is changed, not only read, before its contents are returned.
     */
    fun appendTextAndNumber(status: Int, msg: String, sb: StringBuilder): String {
        sb.append(msg)
        sb.append(status)
        return sb.toString()
    }

    /**
     * Negative numbers come out in two's complement, so -1 appends "ffffffff".
     */
    fun appendHex(num: Int, sb: StringBuilder): String {
        sb.append(Integer.toHexString(num))
        return sb.toString()
    }

    fun wrapFragment(type: String, step: Fragment, reference: String): String {
        val prefixedString = StringBuilder(type)
        val boxedString = prefixedString.append(step)
        val borrowedString = boxedString.append(reference)
        val finalString = borrowedString.toString()
        return finalString
    }

    fun appendCharToString(b: StringBuilder, endChar1: Char, label: String): String {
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

    fun appendFourToString(bb: StringBuilder, w:String, z: String, b1: String, b2: String): String {
        bb.append(w)
        bb.append(z)
        bb.append(b1)
        bb.append(b2)
        return bb.toString()
    }

    /**
     * capacity only sizes the first buffer, and a negative value throws.
     */
    fun builderWithCapacity(capacity: Int, value: String): StringBuilder {
        val sb = StringBuilder(capacity)
        sb.append(value)
        return sb
    }

    fun builderWithNumber(p: Int, w: String, c: String, x: String, t: String): StringBuilder {
        return StringBuilder(w).append(c).append(x).append(p).append(t)
    }

    /**
     * Only text is appended. A null text appends the four characters "null".
     */
    fun newBuilderCheckedLambda(value: CharSequence, valueName: String, callback: Callback, callbackName: String, text: CharSequence?): StringBuilder {
        return StringBuilder().append(text)
    }

    fun newBuilderCheckedLambdaTwo(value: CharSequence, valueName: String, callback: LambdaTwo, callbackName: String, text: CharSequence?): StringBuilder {
        return StringBuilder().append(text)
    }

    fun newBuilderCheckedTwice(value: CharSequence, valueName: String, other: CharSequence, otherName: String, text: CharSequence?): StringBuilder {
        return StringBuilder().append(text)
    }

    fun invokeWithSum(arg1: Int, arg2: Int, call: Callback) {
        call.invoke(arg1 + arg2)
    }

    fun debugWithNumber(value: Int, message: String, tag: String) {
        android.util.Log.d(tag, StringBuilder(message).append(value).toString())
    }

    fun putBoth(v1: Int, map: HashMap<String, in Int>, k1: String, v2: Int, k2: String) {
        map[k1] = v1
        map[k2] = v2
    }

    fun warnWithText(message: String, suffix: String, tag: String) {
        Log.w(tag, StringBuilder(message).append(suffix).toString())
    }

    fun append(sb: StringBuilder, x: Int, y: String, z: Int, w: String) {
        sb.append(x); sb.append(y); sb.append(z); sb.append(w)
    }
}
