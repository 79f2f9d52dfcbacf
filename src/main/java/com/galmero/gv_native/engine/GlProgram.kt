/*
 * Compiles a vertex and a fragment shader, links them into one GL program and keeps its id,
 * throwing ExportError with the GL info log on failure. Callers must call use() before setting
 * uniforms or binding textures, because glUniform calls act on the current program. Every method
 * needs a current GL context.
 */
package com.galmero.gv_native.engine

import android.opengl.GLES20

// GL 程序：编译/链接 + 统一量位置缓存 + 纹理绑定。
class GlProgram(vertexSrc: String, fragmentSrc: String) {
    val programId: Int
    private val uniformCache = HashMap<String, Int>()

    init {
        val vs = compileShader(GLES20.GL_VERTEX_SHADER, vertexSrc)
        // If the fragment shader fails to compile, the vertex shader that already compiled is
        // deleted before the error is rethrown, so it does not leak.
        val fs = try { compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSrc) } catch (e: ExportError) { GLES20.glDeleteShader(vs); throw e }
        programId = GLES20.glCreateProgram().also {
            GLES20.glAttachShader(it, vs); GLES20.glAttachShader(it, fs); GLES20.glLinkProgram(it)
            val linked = IntArray(1); GLES20.glGetProgramiv(it, GLES20.GL_LINK_STATUS, linked, 0)
            if (linked[0] == 0) { val log = GLES20.glGetProgramInfoLog(it); GLES20.glDeleteProgram(it); GLES20.glDeleteShader(vs); GLES20.glDeleteShader(fs); throw ExportError("RENDER", "着色器连接失败:$log", null) }
        }
        // After a successful link the shaders can be deleted: GL only flags them for deletion and
        // keeps them alive while they stay attached to the program.
        GLES20.glDeleteShader(vs); GLES20.glDeleteShader(fs)
    }

    /**
     * A -1 location for a name the program lacks is cached too, so that name is never queried
     * again.
     */
    fun uniformLocation(name: String) = uniformCache.getOrPut(name) { GLES20.glGetUniformLocation(programId, name) }
    fun setUniformMatrix3(name: String, m: FloatArray) = GLES20.glUniformMatrix3fv(uniformLocation(name), 1, false, m, 0)
    fun setTexMatrix(m: FloatArray) = GLES20.glUniformMatrix4fv(uniformLocation("uSt"), 1, false, m, 0)
    fun bindTexture(unit: Int, tex: Int, target: Int, uniform: String) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        GLES20.glBindTexture(target, tex)
        GLES20.glUniform1i(uniformLocation(uniform), unit)
    }
    fun use() = GLES20.glUseProgram(programId)

    companion object {
        fun compileShader(type: Int, src: String): Int {
            val s = GLES20.glCreateShader(type)
            GLES20.glShaderSource(s, src); GLES20.glCompileShader(s)
            val ok = IntArray(1); GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0)
            if (ok[0] == 0) { val log = GLES20.glGetShaderInfoLog(s); GLES20.glDeleteShader(s); throw ExportError("RENDER", "着色器编译失败:$log", null) }
            return s
        }
    }
}
