package com.galmero.gv_native.engine

/** 可增长的浮点缓冲：前 [length] 个样本有效。 */
class FloatSink {
    var data = FloatArray(0)
    var length = 0
}
