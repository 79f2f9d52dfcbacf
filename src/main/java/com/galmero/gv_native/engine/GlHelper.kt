package com.galmero.gv_native.engine

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.opengl.GLES30
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 离屏 EGL（GLES 3）环境：[setup] 建上下文与 1×1 pbuffer，[makeCurrent] 挂到编码器的输入 Surface，
 * [swapBuffers] 带着时刻把一帧交给编码器。[vao] 是全屏四边形的顶点数组。
 */
class GlHelper {
    private var display: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var context: EGLContext = EGL14.EGL_NO_CONTEXT
    private var config: EGLConfig? = null
    private var pbuffer: EGLSurface = EGL14.EGL_NO_SURFACE
    private var window: EGLSurface = EGL14.EGL_NO_SURFACE
    var vao = 0
        private set

    fun setup() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) throw ExportError("RENDER", "EGL 初始化失败")
        val attribs = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE,
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw ExportError("RENDER", "没有合适的 EGL 配置")
        }
        config = configs[0]
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE), 0)
        pbuffer = EGL14.eglCreatePbufferSurface(display, config, intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
        EGL14.eglMakeCurrent(display, pbuffer, pbuffer, context)
        val ids = IntArray(1)
        GLES30.glGenVertexArrays(1, ids, 0)
        vao = ids[0]
        GLES30.glBindVertexArray(vao)
        GLES20.glGenBuffers(1, ids, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ids[0])
        val quad = floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
        val data = ByteBuffer.allocateDirect(quad.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(quad).position(0)
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, quad.size * 4, data, GLES20.GL_STATIC_DRAW)
        GLES20.glEnableVertexAttribArray(0)
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, 0)
    }

    fun makeCurrent(surface: Surface) {
        window = EGL14.eglCreateWindowSurface(display, config, surface, intArrayOf(EGL14.EGL_NONE), 0)
        EGL14.eglMakeCurrent(display, window, window, context)
    }

    /** 全屏四边形顶点着色器配上 [fragmentSrc]。 */
    fun compileProgram(fragmentSrc: String): GlProgram = GlProgram(
        "#version 300 es\nlayout(location = 0) in vec2 aPos;\nvoid main() { gl_Position = vec4(aPos, 0.0, 1.0); }\n",
        fragmentSrc,
    )

    fun swapBuffers(presentationTimeUs: Long) {
        EGLExt.eglPresentationTimeANDROID(display, window, presentationTimeUs * 1000)
        EGL14.eglSwapBuffers(display, window)
    }

    fun release() {
        if (display == EGL14.EGL_NO_DISPLAY) return
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        if (window != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, window)
        if (pbuffer != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, pbuffer)
        EGL14.eglDestroyContext(display, context)
        EGL14.eglTerminate(display)
        display = EGL14.EGL_NO_DISPLAY
    }

    companion object {
        /** OES 纹理按 uSize 铺满输出：uRot 转向，uTransfer 1/2 为 PQ/HLG 转 SDR（uPeak 为 PQ 峰值），3 按 uGamut 换成 709 原色。 */
        const val OES_TO_SDR_FRAGMENT = """#version 300 es
#extension GL_OES_EGL_image_external_essl3 : require
precision highp float;
uniform samplerExternalOES uTex;
uniform mat4 uSt;
uniform vec2 uSize;
uniform int uRot;
uniform int uTransfer;
uniform mat3 uGamut;
uniform float uPeak;
out vec4 fragColor;

const float M1 = 2610.0 / 16384.0;
const float M2 = 2523.0 / 4096.0 * 128.0;
const float C1 = 3424.0 / 4096.0;
const float C2 = 2413.0 / 4096.0 * 32.0;
const float C3 = 2392.0 / 4096.0 * 32.0;
float pqEotf(float e) {
  float ep = pow(clamp(e, 0.0, 1.0), 1.0 / M2);
  return 10000.0 * pow(max(ep - C1, 0.0) / (C2 - C3 * ep), 1.0 / M1);
}
float pqInv(float nits) {
  float y = pow(max(nits, 0.0) / 10000.0, M1);
  return pow((C1 + C2 * y) / (1.0 + C3 * y), M2);
}
float hlgInv(float e) {
  const float a = 0.17883277;
  const float b = 1.0 - 4.0 * a;
  const float c = 0.559910729529562;
  float x = clamp(e, 0.0, 1.0);
  return x <= 0.5 ? x * x / 3.0 : (exp((x - c) / a) + b) / 12.0;
}
float eetf(float nits, float peak) {
  if (!(nits > 0.0)) return 0.0;
  float black = pqInv(0.0);
  float range = pqInv(peak) - black;
  float e1 = (pqInv(nits) - black) / range;
  float maxLum = (pqInv(203.0) - black) / range;
  if (maxLum >= 1.0) return nits;
  float ks = 1.5 * maxLum - 0.5;
  float e2 = e1;
  if (e1 >= ks) {
    float t = (min(e1, 1.0) - ks) / (1.0 - ks);
    float t2 = t * t;
    float t3 = t2 * t;
    e2 = (2.0 * t3 - 3.0 * t2 + 1.0) * ks + (t3 - 2.0 * t2 + t) * (1.0 - ks) + (-2.0 * t3 + 3.0 * t2) * maxLum;
  }
  return pqEotf(e2 * range + black);
}
float oetf709(float l) { return l < 0.018 ? 4.5 * l : 1.099 * pow(l, 0.45) - 0.099; }
vec3 gvHdrToSdr(vec3 e, int transfer, float peak) {
  vec3 l;
  if (transfer == 2) {
    vec3 s = vec3(hlgInv(e.r), hlgInv(e.g), hlgInv(e.b));
    float ys = dot(s, vec3(0.2627, 0.6780, 0.0593));
    l = 1000.0 * pow(max(ys, 0.0), 0.2) * s;
  } else {
    l = vec3(pqEotf(e.r), pqEotf(e.g), pqEotf(e.b));
  }
  float m = max(l.r, max(l.g, l.b));
  if (m > 0.0) l *= eetf(m, transfer == 2 ? 1000.0 : peak) / m;
  l /= 203.0;
  // BT.2020 → BT.709(线性光,按两套原色和 D65 现算的值,同 ColorMatrices.bt2020ToBt709)
  vec3 r7 = vec3(
    1.6604910021084347 * l.r - 0.5876411387885495 * l.g - 0.07284986331988486 * l.b,
    -0.12455047452159052 * l.r + 1.1328998971259598 * l.g - 0.008349422604369487 * l.b,
    -0.01815076335490522 * l.r - 0.10057889800800736 * l.g + 1.1187296613629125 * l.b);
  r7 = clamp(r7, 0.0, 1.0);
  return vec3(oetf709(r7.r), oetf709(r7.g), oetf709(r7.b));
}
// 非 709 原色的 SDR 源(原色矩阵见 ColorMatrices.getTransformMatrix):夹 → 反 709 OETF → 原色矩阵 → 夹 → 709 OETF
float invOetf709(float v) { return v < 0.081 ? v / 4.5 : pow((v + 0.099) / 1.099, 1.0 / 0.45); }
vec3 gvGamutToSdr(vec3 e, mat3 m) {
  vec3 c = clamp(e, 0.0, 1.0);
  vec3 l = vec3(invOetf709(c.r), invOetf709(c.g), invOetf709(c.b));
  vec3 r7 = clamp(m * l, 0.0, 1.0);
  return vec3(oetf709(r7.r), oetf709(r7.g), oetf709(r7.b));
}

void main() {
  vec2 o = gl_FragCoord.xy / uSize;
  vec2 st;
  if (uRot == 90) st = vec2(1.0 - o.y, o.x);
  else if (uRot == 180) st = vec2(1.0 - o.x, 1.0 - o.y);
  else if (uRot == 270) st = vec2(o.y, 1.0 - o.x);
  else st = o;
  vec3 c = texture(uTex, (uSt * vec4(st, 0.0, 1.0)).xy).rgb;
  if (uTransfer == 3) c = gvGamutToSdr(c, uGamut);
  else if (uTransfer > 0) c = gvHdrToSdr(c, uTransfer, uPeak);
  fragColor = vec4(c, 1.0);
}
"""
    }
}
