package app.export3

/** 可增长的浮点缓冲：前 [length] 个样本有效。 */
class FloatSink {
    var data = FloatArray(0)
    var length = 0
}
