/*
 * Holds the GLSL ES 3.00 sources for the image passes, wraps each vertex and fragment pair in a
 * lazily built program, and owns one vertex array object for all draws. The constructor only
 * stores a Lazy per pass and then generates the VAO, so it must run with a GL context current on
 * the calling thread. A pass is built the first time its Lazy is read, either through the typed
 * getters or by casting a public field. None of the vertex shaders read attributes; corners come
 * from gl_VertexID, so the empty VAO is enough. Most fragment passes index texels by gl_FragCoord,
 * tying each output pixel to one texel index.
 */
package com.galmero.gv_native.engine;

import android.opengl.GLES30;

import java.util.ArrayList;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

// 全部着色器程序及共用的 VAO,按用途分组。
public final class ShaderPrograms {

    /**
     * Name of the single VAO generated in the constructor; nothing is attached to it here, because
     * every vertex shader builds its corners from gl_VertexID.
     */
    public final int vao;
    public final ArrayList items = new ArrayList();

    public ShaderPrograms() {
        // Each assignment only stores a Lazy; nothing is built here, so constructing this object
        // costs one GL call until a pass is first read.
        oesRotatePass = lazyProgram(VERTEX_FS_TRIANGLE, FRAGMENT_OES_ROTATE);
        resamplePass = lazyProgram(VERTEX_FS_TRIANGLE, FRAGMENT_RESAMPLE);
        offsetCopyPass = lazyProgram(VERTEX_FS_TRIANGLE, FRAGMENT_OFFSET_COPY);
        blurPass = lazyProgram(VERTEX_FS_TRIANGLE, FRAGMENT_GAUSSIAN_BLUR);
        grainPass = lazyProgram(VERTEX_FS_TRIANGLE, FRAGMENT_GRAIN);
        rectAlphaPass = lazyProgram(VERTEX_RECT_ALPHA, FRAGMENT_TEX_ALPHA);
        transitionPass = lazyProgram(VERTEX_FS_TRIANGLE, FRAGMENT_TRANSITION);
        flipYPass = lazyProgram(VERTEX_FS_TRIANGLE, FRAGMENT_FLIP_Y);
        cropRotatePass = lazyProgram(VERTEX_FS_TRIANGLE, FRAGMENT_CROP_ROTATE);
        lutPass = lazyProgram(VERTEX_FS_TRIANGLE, FRAGMENT_LUT);
        tonePass = lazyProgram(VERTEX_FS_TRIANGLE, FRAGMENT_TONE);
        grayscalePass = lazyProgram(VERTEX_FS_TRIANGLE, FRAGMENT_GRAYSCALE);
        sharpenPass = lazyProgram(VERTEX_FS_TRIANGLE, FRAGMENT_SHARPEN_APPLY);
        unsharpPass = lazyProgram(VERTEX_FS_TRIANGLE, FRAGMENT_UNSHARP_APPLY);
        vignetteGrainPass = lazyProgram(VERTEX_FS_TRIANGLE, FRAGMENT_VIGNETTE_GRAIN);
        colorMatrixPass = lazyProgram(VERTEX_FS_TRIANGLE, FRAGMENT_COLOR_MATRIX);
        clippedDrawPass = lazyProgram(VERTEX_FS_TRIANGLE, FRAGMENT_CLIPPED_DRAW);
        clippedCopyPass = lazyProgram(VERTEX_FS_TRIANGLE, FRAGMENT_CLIPPED_COPY);
        revealPass = lazyProgram(VERTEX_REVEAL, FRAGMENT_REVEAL);
        hdrToSdrPass = lazyProgram(VERTEX_FS_TRIANGLE, FRAGMENT_HDR_TO_SDR);
        // glGenVertexArrays writes the new name into a one-element array at offset 0; it needs a
        // GL context current on this thread.
        int[] vaoArr = new int[1];
        GLES30.glGenVertexArrays(1, vaoArr, 0);
        vao = vaoArr[0];
    }

    /**
     * Each typed getter casts the Object field to Lazy and reads it; the first read runs the
     * factory on the calling thread, and later reads return the cached GlProgram.
     */
    public final GlProgram vignetteGrainProgram() {
        return (GlProgram) ((Lazy) vignetteGrainPass).getValue();
    }

    public final GlProgram blurProgram() {
        return (GlProgram) ((Lazy) blurPass).getValue();
    }

    public final GlProgram revealProgram() {
        return (GlProgram) ((Lazy) revealPass).getValue();
    }

    public final GlProgram cropRotateProgram() {
        return (GlProgram) ((Lazy) cropRotatePass).getValue();
    }

    public final GlProgram clippedDrawProgram() {
        return (GlProgram) ((Lazy) clippedDrawPass).getValue();
    }

    // 程序在首次取值时才创建
    public final Lazy lazyProgram(String vertexSource, String fragmentSource) {
        // NONE mode takes no lock, so the first read of a pass must not race between threads. The
        // factory receives both sources and this instance.
        return LazyKt.lazy(LazyThreadSafetyMode.NONE, new LazyProgramFactory(vertexSource, fragmentSource, this));
    }

    /**
     * Every field here holds a Lazy typed as Object; a reader must cast to Lazy, then cast the
     * value to GlProgram, as the getters do.
     */
    public final Object oesRotatePass;
    public final Object resamplePass;
    public final Object offsetCopyPass;
    public final Object blurPass;
    public final Object grainPass;
    public final Object rectAlphaPass;
    public final Object transitionPass;
    public final Object flipYPass;
    public final Object cropRotatePass;
    public final Object lutPass;
    public final Object tonePass;
    public final Object grayscalePass;
    public final Object sharpenPass;
    public final Object unsharpPass;
    public final Object vignetteGrainPass;
    public final Object colorMatrixPass;
    public final Object clippedDrawPass;
    public final Object clippedCopyPass;
    public final Object revealPass;
    public final Object hdrToSdrPass;

    /**
     * Vertex ids 0..3 map through their low two bits to the corners (0,0), (1,0), (0,1), (1,1).
     * vUv keeps that 0..1 corner and the position spans clip space -1..1, so four vertices cover
     * the whole viewport.
     */
    private static final String VERTEX_FS_TRIANGLE =
        "#version 300 es\n" +
        "out vec2 vUv;\n" +
        "void main() {\n" +
        "  vec2 p = vec2(float(gl_VertexID & 1), float((gl_VertexID >> 1) & 1));\n" +
        "  vUv = p;\n" +
        "  gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0);\n" +
        "}\n";

    /**
     * Places the quad at pixel rectangle uRect (xy origin, zw size) in a target of uSize pixels.
     * Example: uRect=(100,50,200,100), uSize=(1000,500); corner (1,1) gives px=(300,150) and clip
     * position (-0.4,-0.4).
     */
    private static final String VERTEX_RECT_ALPHA =
        "#version 300 es\n" +
        "uniform vec4 uRect;\n" +
        "uniform vec2 uSize;\n" +
        "out vec2 vUv;\n" +
        "void main() {\n" +
        "  vec2 p = vec2(float(gl_VertexID & 1), float((gl_VertexID >> 1) & 1));\n" +
        "  vUv = p;\n" +
        "  vec2 px = uRect.xy + p * uRect.zw;\n" +
        "  gl_Position = vec4(px / uSize * 2.0 - 1.0, 0.0, 1.0);\n" +
        "}\n";

    /**
     * Scales the box size by uScale and rotates each corner by uRot radians about the box centre
     * before converting pixels to clip space. Example: uBox=(0,0,100,50), uScale=1, uRot=0; corner
     * (1,1) gives local (50,25), then px=(100,50).
     */
    private static final String VERTEX_REVEAL =
        "#version 300 es\n" +
        "uniform vec4 uBox;\n" +
        "uniform float uScale;\n" +
        "uniform float uRot;\n" +
        "uniform vec2 uSize;\n" +
        "out vec2 vUv;\n" +
        "void main() {\n" +
        "  vec2 p = vec2(float(gl_VertexID & 1), float((gl_VertexID >> 1) & 1));\n" +
        "  vUv = p;\n" +
        "  vec2 local = (p - 0.5) * uBox.zw * uScale;\n" +
        "  float c = cos(uRot);\n" +
        "  float s = sin(uRot);\n" +
        "  vec2 r = vec2(local.x * c - local.y * s, local.x * s + local.y * c);\n" +
        "  vec2 px = uBox.xy + uBox.zw * 0.5 + r;\n" +
        "  gl_Position = vec4(px / uSize * 2.0 - 1.0, 0.0, 1.0);\n" +
        "}\n";

    /**
     * Maps each output pixel d to a coded-frame pixel c for a rotation of 90, 180 or 270; any
     * other uRot copies without rotating. Example: uCoded=(1920,1080), uRot=90, d=(0,0) gives
     * c=(0,1079). The texel centre is normalised with y inverted, passed through uSt, and alpha is
     * forced to 1.
     */
    private static final String FRAGMENT_OES_ROTATE =
        "#version 300 es\n" +
        "#extension GL_OES_EGL_image_external_essl3 : require\n" +
        "precision highp float;\n" +
        "uniform samplerExternalOES uTex;\n" +
        "uniform mat4 uSt;\n" +
        "uniform vec2 uCoded;\n" +
        "uniform int uRot;\n" +
        "out vec4 fragColor;\n" +
        "void main() {\n" +
        "  vec2 d = floor(gl_FragCoord.xy);\n" +
        "  vec2 c;\n" +
        "  if (uRot == 90) c = vec2(d.y, uCoded.y - 1.0 - d.x);\n" +
        "  else if (uRot == 180) c = vec2(uCoded.x - 1.0 - d.x, uCoded.y - 1.0 - d.y);\n" +
        "  else if (uRot == 270) c = vec2(uCoded.x - 1.0 - d.y, d.x);\n" +
        "  else c = d;\n" +
        "  vec2 st = vec2((c.x + 0.5) / uCoded.x, 1.0 - (c.y + 0.5) / uCoded.y);\n" +
        "  vec2 uv = (uSt * vec4(st, 0.0, 1.0)).xy;\n" +
        "  fragColor = vec4(texture(uTex, uv).rgb, 1.0);\n" +
        "}\n";

    /**
     * One-dimensional resample along x when uDir.x is 1, otherwise along y. pos is the source
     * position of the output pixel centre; stretch widens the kernel when uRatio exceeds 1.
     * Example: uRatio=2, uOffset=0, o=10 gives pos=20.5 and the cubic support 4, so taps 17..24.
     * Taps past the edge repeat the edge texel, and weights are normalised by their sum.
     */
    private static final String FRAGMENT_RESAMPLE =
        "#version 300 es\n" +
        "precision highp float;\n" +
        "precision highp int;\n" +
        "uniform highp sampler2D uTex;\n" +
        "uniform ivec2 uDir;\n" +
        "uniform float uOffset;\n" +
        "uniform float uRatio;\n" +
        "uniform int uKernel;\n" +
        "uniform ivec2 uSrcSize;\n" +
        "out vec4 fragColor;\n" +
        "const float PI = 3.14159265358979;\n" +
        "float sinc(float x) { if (abs(x) < 1e-6) return 1.0; float a = PI * x; return sin(a) / a; }\n" +
        "float kern(float x) {\n" +
        "  x = abs(x);\n" +
        "  if (uKernel == 1) { return x < 3.0 ? sinc(x) * sinc(x / 3.0) : 0.0; }\n" +
        "  if (x < 1.0) return 1.4 * x * x * x - 2.4 * x * x + 1.0;\n" +
        "  if (x < 2.0) return -0.6 * x * x * x + 3.0 * x * x - 4.8 * x + 2.4;\n" +
        "  return 0.0;\n" +
        "}\n" +
        "void main() {\n" +
        "  ivec2 p = ivec2(gl_FragCoord.xy);\n" +
        "  int o = uDir.x == 1 ? p.x : p.y;\n" +
        "  int other = uDir.x == 1 ? p.y : p.x;\n" +
        "  int n = uDir.x == 1 ? uSrcSize.x : uSrcSize.y;\n" +
        "  float pos = (float(o) + uOffset + 0.5) * uRatio - 0.5;\n" +
        "  float stretch = max(1.0, uRatio);\n" +
        "  float support = (uKernel == 1 ? 3.0 : 2.0) * stretch;\n" +
        "  int i0 = int(ceil(pos - support));\n" +
        "  int i1 = int(floor(pos + support));\n" +
        "  vec4 acc = vec4(0.0);\n" +
        "  float wsum = 0.0;\n" +
        "  for (int i = i0; i <= i1; i++) {\n" +
        "    float w = kern((float(i) - pos) / stretch);\n" +
        "    if (w == 0.0) continue;\n" +
        "    int ci = clamp(i, 0, n - 1);\n" +
        "    ivec2 q = uDir.x == 1 ? ivec2(ci, other) : ivec2(other, ci);\n" +
        "    acc += w * texelFetch(uTex, q, 0);\n" +
        "    wsum += w;\n" +
        "  }\n" +
        "  fragColor = wsum != 0.0 ? acc / wsum : vec4(0.0, 0.0, 0.0, 1.0);\n" +
        "}\n";

    /**
     * Reads the source at the output pixel shifted by uOff, clamped to 0..uSrcSize-1, so pixels
     * past an edge repeat the edge texel; alpha is forced to 1.
     */
    private static final String FRAGMENT_OFFSET_COPY =
        "#version 300 es\n" +
        "precision highp float;\n" +
        "precision highp int;\n" +
        "uniform highp sampler2D uTex;\n" +
        "uniform ivec2 uOff;\n" +
        "uniform ivec2 uSrcSize;\n" +
        "out vec4 fragColor;\n" +
        "void main() {\n" +
        "  ivec2 p = ivec2(gl_FragCoord.xy) + uOff;\n" +
        "  p = clamp(p, ivec2(0), uSrcSize - 1);\n" +
        "  fragColor = vec4(texelFetch(uTex, p, 0).rgb, 1.0);\n" +
        "}\n";

    /**
     * One Gaussian direction per draw, with weight exp(-i²/(2σ²)) for i in -uRadius..uRadius.
     * Example: σ=1, radius 2 gives weights 1, 0.607, 0.135 and sum 2.484. Each tap is clamped into
     * the rectangle uClamp, with xy inclusive and zw exclusive, so the blur never reads outside
     * it. All four channels are normalised by the weight sum.
     */
    private static final String FRAGMENT_GAUSSIAN_BLUR =
        "#version 300 es\n" +
        "precision highp float;\n" +
        "precision highp int;\n" +
        "uniform highp sampler2D uTex;\n" +
        "uniform ivec2 uDir;\n" +
        "uniform float uSigma;\n" +
        "uniform int uRadius;\n" +
        "uniform ivec4 uClamp;\n" +
        "out vec4 fragColor;\n" +
        "void main() {\n" +
        "  ivec2 p = ivec2(gl_FragCoord.xy);\n" +
        "  vec4 acc = vec4(0.0);\n" +
        "  float wsum = 0.0;\n" +
        "  float k = -0.5 / (uSigma * uSigma);\n" +
        "  for (int i = -uRadius; i <= uRadius; i++) {\n" +
        "    float w = exp(float(i * i) * k);\n" +
        "    ivec2 q = clamp(p + uDir * i, uClamp.xy, uClamp.zw - 1);\n" +
        "    acc += w * texelFetch(uTex, q, 0);\n" +
        "    wsum += w;\n" +
        "  }\n" +
        "  fragColor = acc / wsum;\n" +
        "}\n";

    private static final String FRAGMENT_COMPOSITE =
        "#version 300 es\n" +
        "precision highp float;\n" +
        "precision highp int;\n" +
        "uniform highp sampler2D uBg;\n" +
        "uniform highp sampler2D uFgTex;\n" +
        "uniform ivec4 uFg;\n" +
        "uniform vec2 uSize;\n" +
        "uniform mat3 uM;\n" +
        "uniform vec3 uOff;\n" +
        "out vec4 fragColor;\n" +
        "void main() {\n" +
        "  ivec2 p = ivec2(gl_FragCoord.xy);\n" +
        "  ivec2 f = p - uFg.xy;\n" +
        "  if (f.x >= 0 && f.y >= 0 && f.x < uFg.z && f.y < uFg.w) {\n" +
        "    fragColor = vec4(texelFetch(uFgTex, f, 0).rgb, 1.0);\n" +
        "  } else {\n" +
        "    vec3 c = texture(uBg, gl_FragCoord.xy / uSize).rgb;\n" +
        "    fragColor = vec4(clamp(uM * c + uOff, 0.0, 1.0), 1.0);\n" +
        "  }\n" +
        "}\n";

    /**
     * Applies the affine colour transform uM·rgb+uOff first. m is 1 for luma at or below 0.208 and
     * 0 at or above 0.458, so the fixed tint only reaches darker pixels. Noise from gvNoise lies
     * in -0.5..0.5, giving ±10/255 of grain. It depends only on the pixel and uN, so the same uN
     * repeats the same pattern. Source alpha is kept.
     */
    private static final String FRAGMENT_GRAIN =
        "#version 300 es\n" +
        "precision highp float;\n" +
        "precision highp int;\n" +
        "uniform highp sampler2D uTex;\n" +
        "uniform mat3 uM;\n" +
        "uniform vec3 uOff;\n" +
        "uniform int uN;\n" +
        "out vec4 fragColor;\n" +
        "\n" +
        "uint gvHash(uint x, uint y, uint n) {\n" +
        "  uint h = (x * 0x8DA6B343u) ^ (y * 0xD8163841u) ^ (n * 0xCB1AB31Fu);\n" +
        "  h ^= h >> 16u; h *= 0x7FEB352Du; h ^= h >> 15u; h *= 0x846CA68Bu; h ^= h >> 16u;\n" +
        "  return h;\n" +
        "}\n" +
        "float gvNoise(ivec2 p, int n) {\n" +
        "  uint h = gvHash(uint(p.x), uint(p.y), uint(n));\n" +
        "  return float(h & 0xFFFFu) / 65535.0 - 0.5;\n" +
        "}\n" +
        "\n" +
        "void main() {\n" +
        "  ivec2 p = ivec2(gl_FragCoord.xy);\n" +
        "  vec4 src = texelFetch(uTex, p, 0);\n" +
        "  vec3 c = uM * src.rgb + uOff;\n" +
        "  float l = dot(c, vec3(0.2126, 0.7152, 0.0722));\n" +
        "  float m = clamp(1.832 - 4.0 * l, 0.0, 1.0);\n" +
        "  c += m * vec3(0.042, 0.014, -0.042);\n" +
        "  c += (20.0 / 255.0) * gvNoise(p, uN);\n" +
        "  fragColor = vec4(clamp(c, 0.0, 1.0), src.a);\n" +
        "}\n";

    /**
     * Scales all four channels, alpha included, by uAlpha; uAlpha 1 is a plain sampled copy at
     * vUv.
     */
    private static final String FRAGMENT_TEX_ALPHA =
        "#version 300 es\n" +
        "precision highp float;\n" +
        "uniform highp sampler2D uTex;\n" +
        "uniform float uAlpha;\n" +
        "in vec2 vUv;\n" +
        "out vec4 fragColor;\n" +
        "void main() {\n" +
        "  fragColor = texture(uTex, vUv) * uAlpha;\n" +
        "}\n";

    /**
     * Combines A and B per pixel by uType: 0 mixes with weight uP on A; 1 weights A, B and uBgCol
     * by uW; 2 takes B right of column uZ and A elsewhere, and 3 the reverse. 4 shifts by uZ: with
     * W=100 and uZ=30, p.x=50 reads B at 80, while p.x=80 gives zx=110, outside, so it reads A at
     * column 10. 5 does the same along rows.
     */
    private static final String FRAGMENT_TRANSITION =
        "#version 300 es\n" +
        "precision highp float;\n" +
        "precision highp int;\n" +
        "uniform highp sampler2D uA;\n" +
        "uniform highp sampler2D uB;\n" +
        "uniform int uType;\n" +
        "uniform float uP;\n" +
        "uniform int uZ;\n" +
        "uniform ivec2 uSize;\n" +
        "uniform vec3 uW;\n" +
        "uniform vec3 uBgCol;\n" +
        "uniform float uZr;\n" +
        "uniform float uZf;\n" +
        "uniform float uS;\n" +
        "out vec4 fragColor;\n" +
        "void main() {\n" +
        "  ivec2 p = ivec2(gl_FragCoord.xy);\n" +
        "  int W = uSize.x;\n" +
        "  int H = uSize.y;\n" +
        "  vec3 c;\n" +
        "  if (uType == 0) {\n" +
        "    c = texelFetch(uA, p, 0).rgb * uP + texelFetch(uB, p, 0).rgb * (1.0 - uP);\n" +
        "  } else if (uType == 1) {\n" +
        "    c = texelFetch(uA, p, 0).rgb * uW.x + texelFetch(uB, p, 0).rgb * uW.y + uBgCol * uW.z;\n" +
        "  } else if (uType == 2) {\n" +
        "    c = p.x > uZ ? texelFetch(uB, p, 0).rgb : texelFetch(uA, p, 0).rgb;\n" +
        "  } else if (uType == 3) {\n" +
        "    c = p.x > uZ ? texelFetch(uA, p, 0).rgb : texelFetch(uB, p, 0).rgb;\n" +
        "  } else if (uType == 4) {\n" +
        "    int zx = uZ + p.x;\n" +
        "    int zz = zx % W;\n" +
        "    if (zz < 0) zz += W;\n" +
        "    c = (zx >= 0 && zx < W) ? texelFetch(uB, ivec2(zz, p.y), 0).rgb : texelFetch(uA, ivec2(zz, p.y), 0).rgb;\n" +
        "  } else if (uType == 5) {\n" +
        "    int zy = uZ + p.y;\n" +
        "    int zz = zy % H;\n" +
        "    if (zz < 0) zz += H;\n" +
        "    c = (zy >= 0 && zy < H) ? texelFetch(uB, ivec2(p.x, zz), 0).rgb : texelFetch(uA, ivec2(p.x, zz), 0).rgb;\n" +
        "  } else if (uType == 6) {\n" +
        "    float d = length(vec2(float(p.x - W / 2), float(p.y - H / 2)));\n" +
        "    float s = d / uZr + (uP - 0.5) * 3.0;\n" +
        "    float t = clamp(s, 0.0, 1.0);\n" +
        "    float m = t * t * (3.0 - 2.0 * t);\n" +
        "    c = texelFetch(uA, p, 0).rgb * m + texelFetch(uB, p, 0).rgb * (1.0 - m);\n" +
        "  } else {\n" +
        "    float u = float(p.x) / float(W);\n" +
        "    float v = float(p.y) / float(H);\n" +
        "    u = 0.5 + (u - 0.5) * uZf;\n" +
        "    v = 0.5 + (v - 0.5) * uZf;\n" +
        "    int iu = int(ceil(u * float(W - 1)));\n" +
        "    int iv = int(ceil(v * float(H - 1)));\n" +
        "    vec3 zv = texelFetch(uA, clamp(ivec2(iu, iv), ivec2(0), uSize - 1), 0).rgb;\n" +
        "    c = zv * uS + texelFetch(uB, p, 0).rgb * (1.0 - uS);\n" +
        "  }\n" +
        "  fragColor = vec4(clamp(c, 0.0, 1.0), 1.0);\n" +
        "}\n";

    /**
     * Mirrors vertically: output row y reads source row uH-1-y, so uH must equal the source height
     * for rows to line up. Alpha is forced to 1.
     */
    private static final String FRAGMENT_FLIP_Y =
        "#version 300 es\n" +
        "precision highp float;\n" +
        "precision highp int;\n" +
        "uniform highp sampler2D uTex;\n" +
        "uniform int uH;\n" +
        "out vec4 fragColor;\n" +
        "void main() {\n" +
        "  ivec2 p = ivec2(gl_FragCoord.xy);\n" +
        "  fragColor = vec4(texelFetch(uTex, ivec2(p.x, uH - 1 - p.y), 0).rgb, 1.0);\n" +
        "}\n";

    /**
     * gl_FragCoord is a pixel centre. uFlip 1 mirrors x across uOut.x, then uRot maps the point
     * into crop space, treating any value other than 90/180/270 as none. Subtracting 0.5 moves to
     * texel-index space for a bilinear blend of four texels. Each texel is clamped first into the
     * crop bounds lo..hi, then into the texture. Example: uCrop=(10.5,0,100,50), o=(0.5,0.5) gives
     * s=(10.5,0), which is halfway between texels 10 and 11. lo=(10,0), hi=(110,49).
     */
    private static final String FRAGMENT_CROP_ROTATE =
        "#version 300 es\n" +
        "precision highp float;\n" +
        "precision highp int;\n" +
        "uniform highp sampler2D uTex;\n" +
        "uniform ivec2 uSrcSize;\n" +
        "uniform vec4 uCrop;\n" +
        "uniform int uRot;\n" +
        "uniform int uFlip;\n" +
        "uniform vec2 uOut;\n" +
        "out vec4 fragColor;\n" +
        "vec3 fetch(vec2 q, vec2 lo, vec2 hi) {\n" +
        "  ivec2 i = clamp(ivec2(q), ivec2(lo), ivec2(hi));\n" +
        "  return texelFetch(uTex, clamp(i, ivec2(0), uSrcSize - 1), 0).rgb;\n" +
        "}\n" +
        "void main() {\n" +
        "  vec2 o = gl_FragCoord.xy;\n" +
        "  if (uFlip == 1) o.x = uOut.x - o.x;\n" +
        "  vec2 c;\n" +
        "  float cw = uCrop.z;\n" +
        "  float ch = uCrop.w;\n" +
        "  if (uRot == 90) c = vec2(o.y, ch - o.x);\n" +
        "  else if (uRot == 180) c = vec2(cw - o.x, ch - o.y);\n" +
        "  else if (uRot == 270) c = vec2(cw - o.y, o.x);\n" +
        "  else c = o;\n" +
        "  vec2 s = uCrop.xy + c - 0.5;\n" +
        "  vec2 f0 = floor(s);\n" +
        "  vec2 t = s - f0;\n" +
        "  vec2 lo = floor(uCrop.xy);\n" +
        "  vec2 hi = ceil(uCrop.xy + uCrop.zw) - 1.0;\n" +
        "  vec3 a = mix(fetch(f0, lo, hi), fetch(f0 + vec2(1.0, 0.0), lo, hi), t.x);\n" +
        "  vec3 b = mix(fetch(f0 + vec2(0.0, 1.0), lo, hi), fetch(f0 + vec2(1.0, 1.0), lo, hi), t.x);\n" +
        "  fragColor = vec4(mix(a, b, t.y), 1.0);\n" +
        "}\n";

    /**
     * Trilinear lookup: each channel is scaled by 32, with red on the LUT's x axis, green on y and
     * blue on z. i0 is capped at 31 and the +1 neighbours reach index 32, so the 3D texture needs
     * at least 33 entries per axis. Example: red 1.0 gives p=32, i0=31 and f=1, so the result
     * comes entirely from index 32. Source alpha is kept.
     */
    private static final String FRAGMENT_LUT =
        "#version 300 es\n" +
        "precision highp float;\n" +
        "precision highp int;\n" +
        "precision highp sampler3D;\n" +
        "uniform highp sampler2D uTex;\n" +
        "uniform sampler3D uLut;\n" +
        "out vec4 fragColor;\n" +
        "vec3 L(ivec3 i) { return texelFetch(uLut, i, 0).rgb; }\n" +
        "void main() {\n" +
        "  vec4 src = texelFetch(uTex, ivec2(gl_FragCoord.xy), 0);\n" +
        "  vec3 p = clamp(src.rgb, 0.0, 1.0) * 32.0;\n" +
        "  ivec3 i0 = min(ivec3(floor(p)), ivec3(31));\n" +
        "  vec3 f = p - vec3(i0);\n" +
        "  vec3 c00 = mix(L(i0), L(i0 + ivec3(1, 0, 0)), f.r);\n" +
        "  vec3 c10 = mix(L(i0 + ivec3(0, 1, 0)), L(i0 + ivec3(1, 1, 0)), f.r);\n" +
        "  vec3 c01 = mix(L(i0 + ivec3(0, 0, 1)), L(i0 + ivec3(1, 0, 1)), f.r);\n" +
        "  vec3 c11 = mix(L(i0 + ivec3(0, 1, 1)), L(i0 + ivec3(1, 1, 1)), f.r);\n" +
        "  vec3 c0 = mix(c00, c10, f.g);\n" +
        "  vec3 c1 = mix(c01, c11, f.g);\n" +
        "  fragColor = vec4(mix(c0, c1, f.b), src.a);\n" +
        "}\n";

    /**
     * Raises rgb to the power 2.2, multiplies by gains uT[0..2], clamps, then takes the 1/2.2
     * power. The 0.0001 floor keeps the uT[7] power's base positive. uT[4] adds up to half its
     * value where luma is above 0.5, and uT[5] below 0.5. uT[3] scales contrast about 0.5, and
     * uT[6] sets saturation (-1 gives gray, 0 none). uT[8] lifts black only: with uT[8]=0.1, 0
     * becomes 0.1, 0.5 becomes 0.55, and 1 stays 1.
     */
    private static final String FRAGMENT_TONE =
        "#version 300 es\n" +
        "precision highp float;\n" +
        "precision highp int;\n" +
        "uniform highp sampler2D uTex;\n" +
        "uniform float uT[10];\n" +
        "out vec4 fragColor;\n" +
        "const vec3 W = vec3(0.2126, 0.7152, 0.0722);\n" +
        "void main() {\n" +
        "  vec4 src = texelFetch(uTex, ivec2(gl_FragCoord.xy), 0);\n" +
        "  vec3 c = src.rgb;\n" +
        "  vec3 lin = pow(max(c, 0.0), vec3(2.2));\n" +
        "  c = pow(max(clamp(lin * vec3(uT[0], uT[1], uT[2]), 0.0, 1.0), 0.0), vec3(1.0 / 2.2));\n" +
        "  c = pow(max(c, 0.0001), vec3(uT[7]));\n" +
        "  float m = dot(c, W);\n" +
        "  c += uT[4] * 0.5 * smoothstep(0.5, 1.0, m) + uT[5] * 0.5 * (1.0 - smoothstep(0.0, 0.5, m));\n" +
        "  c = (c - 0.5) * (1.0 + uT[3]) + 0.5;\n" +
        "  float g = dot(c, W);\n" +
        "  c = mix(vec3(g), c, 1.0 + uT[6]);\n" +
        "  c = uT[8] + c * (1.0 - uT[8]);\n" +
        "  fragColor = vec4(clamp(c, 0.0, 1.0), src.a);\n" +
        "}\n";

    /**
     * Writes the weighted sum of r, g and b to all three channels, with alpha forced to 1.
     */
    private static final String FRAGMENT_GRAYSCALE =
        "#version 300 es\n" +
        "precision highp float;\n" +
        "precision highp int;\n" +
        "uniform highp sampler2D uTex;\n" +
        "out vec4 fragColor;\n" +
        "void main() {\n" +
        "  float l = dot(texelFetch(uTex, ivec2(gl_FragCoord.xy), 0).rgb, vec3(0.2126, 0.7152, 0.0722));\n" +
        "  fragColor = vec4(l, l, l, 1.0);\n" +
        "}\n";

    /**
     * Pixels outside uBox (xy inclusive, zw exclusive) pass through unchanged. Inside it, uBlur's
     * red channel is read as blurred luma lb. mid is 1 at lb=0.5, 0.75 at lb=0.25, and 0 at lb 0
     * or 1, so the boost fades in deep shadows and highlights. The same luma detail,
     * uK·(l−lb)·mid, is added to all three channels.
     */
    private static final String FRAGMENT_SHARPEN_APPLY =
        "#version 300 es\n" +
        "precision highp float;\n" +
        "precision highp int;\n" +
        "uniform highp sampler2D uTex;\n" +
        "uniform highp sampler2D uBlur;\n" +
        "uniform float uK;\n" +
        "uniform ivec4 uBox;\n" +
        "out vec4 fragColor;\n" +
        "void main() {\n" +
        "  ivec2 p = ivec2(gl_FragCoord.xy);\n" +
        "  vec4 src = texelFetch(uTex, p, 0);\n" +
        "  if (p.x < uBox.x || p.y < uBox.y || p.x >= uBox.z || p.y >= uBox.w) { fragColor = src; return; }\n" +
        "  float l = dot(src.rgb, vec3(0.2126, 0.7152, 0.0722));\n" +
        "  float lb = texelFetch(uBlur, p, 0).r;\n" +
        "  float mid = 1.0 - (2.0 * lb - 1.0) * (2.0 * lb - 1.0);\n" +
        "  fragColor = vec4(clamp(src.rgb + uK * (l - lb) * mid, 0.0, 1.0), src.a);\n" +
        "}\n";

    /**
     * Uses the same uBox pass-through as the sharpen pass, but works per channel: src +
     * 1.5·uA·(src−blur). Example: uA=1, src 0.6, blur 0.5 gives 0.75, clamped to 0..1.
     */
    private static final String FRAGMENT_UNSHARP_APPLY =
        "#version 300 es\n" +
        "precision highp float;\n" +
        "precision highp int;\n" +
        "uniform highp sampler2D uTex;\n" +
        "uniform highp sampler2D uBlur;\n" +
        "uniform float uA;\n" +
        "uniform ivec4 uBox;\n" +
        "out vec4 fragColor;\n" +
        "void main() {\n" +
        "  ivec2 p = ivec2(gl_FragCoord.xy);\n" +
        "  vec4 src = texelFetch(uTex, p, 0);\n" +
        "  if (p.x < uBox.x || p.y < uBox.y || p.x >= uBox.z || p.y >= uBox.w) { fragColor = src; return; }\n" +
        "  vec3 b = texelFetch(uBlur, p, 0).rgb;\n" +
        "  fragColor = vec4(clamp(src.rgb + 1.5 * uA * (src.rgb - b), 0.0, 1.0), src.a);\n" +
        "}\n";

    /**
     * r is the distance from the centre divided by half the diagonal, so it is 1 at the corners.
     * Darkening starts at r=0.35; at a corner with uV=1, colour is multiplied by 0.15. Grain adds
     * uG·±24/255 from the same position hash as the grain pass. Each effect is skipped when its
     * uniform is 0 or below.
     */
    private static final String FRAGMENT_VIGNETTE_GRAIN =
        "#version 300 es\n" +
        "precision highp float;\n" +
        "precision highp int;\n" +
        "uniform highp sampler2D uTex;\n" +
        "uniform vec2 uSize;\n" +
        "uniform float uV;\n" +
        "uniform float uG;\n" +
        "uniform int uN;\n" +
        "out vec4 fragColor;\n" +
        "\n" +
        "uint gvHash(uint x, uint y, uint n) {\n" +
        "  uint h = (x * 0x8DA6B343u) ^ (y * 0xD8163841u) ^ (n * 0xCB1AB31Fu);\n" +
        "  h ^= h >> 16u; h *= 0x7FEB352Du; h ^= h >> 15u; h *= 0x846CA68Bu; h ^= h >> 16u;\n" +
        "  return h;\n" +
        "}\n" +
        "float gvNoise(ivec2 p, int n) {\n" +
        "  uint h = gvHash(uint(p.x), uint(p.y), uint(n));\n" +
        "  return float(h & 0xFFFFu) / 65535.0 - 0.5;\n" +
        "}\n" +
        "\n" +
        "void main() {\n" +
        "  ivec2 p = ivec2(gl_FragCoord.xy);\n" +
        "  vec4 src = texelFetch(uTex, p, 0);\n" +
        "  vec3 c = src.rgb;\n" +
        "  if (uV > 0.0) {\n" +
        "    vec2 d = gl_FragCoord.xy - uSize * 0.5;\n" +
        "    float r = length(d) / (0.5 * length(uSize));\n" +
        "    c *= 1.0 - 0.85 * uV * smoothstep(0.35, 1.0, r);\n" +
        "  }\n" +
        "  if (uG > 0.0) c += uG * (48.0 / 255.0) * gvNoise(p, uN);\n" +
        "  fragColor = vec4(clamp(c, 0.0, 1.0), src.a);\n" +
        "}\n";

    /**
     * Samples uBg with normalised coordinates, so the texture's filter settings apply. It then
     * applies uM·rgb+uOff, clamps to 0..1, and forces alpha to 1.
     */
    private static final String FRAGMENT_COLOR_MATRIX =
        "#version 300 es\n" +
        "precision highp float;\n" +
        "precision highp int;\n" +
        "uniform highp sampler2D uBg;\n" +
        "uniform vec2 uSize;\n" +
        "uniform mat3 uM;\n" +
        "uniform vec3 uOff;\n" +
        "out vec4 fragColor;\n" +
        "void main() {\n" +
        "  vec3 c = texture(uBg, gl_FragCoord.xy / uSize).rgb;\n" +
        "  fragColor = vec4(clamp(uM * c + uOff, 0.0, 1.0), 1.0);\n" +
        "}\n";

    /**
     * The texture sits with its first texel at pixel uOrigin; fragments outside it are discarded.
     * cx and cy are the parts of the pixel's unit square covered by uRect. Example: uRect.x=10.25,
     * px.x=10 gives cx=0.75. Alpha is coverage times uAlpha, and zero-alpha fragments are
     * discarded.
     */
    private static final String FRAGMENT_CLIPPED_DRAW =
        "#version 300 es\n" +
        "precision highp float;\n" +
        "precision highp int;\n" +
        "uniform highp sampler2D uTex;\n" +
        "uniform ivec2 uOrigin;\n" +
        "uniform ivec2 uTexSize;\n" +
        "uniform vec4 uRect;\n" +
        "uniform float uAlpha;\n" +
        "out vec4 fragColor;\n" +
        "void main() {\n" +
        "  vec2 px = floor(gl_FragCoord.xy);\n" +
        "  ivec2 t = ivec2(px) - uOrigin;\n" +
        "  if (t.x < 0 || t.y < 0 || t.x >= uTexSize.x || t.y >= uTexSize.y) discard;\n" +
        "  float cx = clamp(min(px.x + 1.0, uRect.x + uRect.z) - max(px.x, uRect.x), 0.0, 1.0);\n" +
        "  float cy = clamp(min(px.y + 1.0, uRect.y + uRect.w) - max(px.y, uRect.y), 0.0, 1.0);\n" +
        "  float a = cx * cy * uAlpha;\n" +
        "  if (a <= 0.0) discard;\n" +
        "  fragColor = vec4(texelFetch(uTex, t, 0).rgb, a);\n" +
        "}\n";

    /**
     * Same placement and discard as the clipped draw, without rectangle coverage; every kept texel
     * is written opaque.
     */
    private static final String FRAGMENT_CLIPPED_COPY =
        "#version 300 es\n" +
        "precision highp float;\n" +
        "precision highp int;\n" +
        "uniform highp sampler2D uTex;\n" +
        "uniform ivec2 uOrigin;\n" +
        "uniform ivec2 uTexSize;\n" +
        "out vec4 fragColor;\n" +
        "void main() {\n" +
        "  ivec2 t = ivec2(gl_FragCoord.xy) - uOrigin;\n" +
        "  if (t.x < 0 || t.y < 0 || t.x >= uTexSize.x || t.y >= uTexSize.y) discard;\n" +
        "  fragColor = vec4(texelFetch(uTex, t, 0).rgb, 1.0);\n" +
        "}\n";

    /**
     * A negative uRevealN draws everything. Otherwise a fragment survives only if vUv lies inside
     * one of the first uRevealN rectangles (xy min, zw max, both inclusive). At most 8 rectangles
     * are tested, and uRevealN 0 discards all. The constant loop bound with break keeps the loop
     * fixed-length.
     */
    private static final String FRAGMENT_REVEAL =
        "#version 300 es\n" +
        "precision highp float;\n" +
        "precision highp int;\n" +
        "uniform highp sampler2D uTex;\n" +
        "uniform float uAlpha;\n" +
        "uniform int uRevealN;\n" +
        "uniform vec4 uReveal[8];\n" +
        "in vec2 vUv;\n" +
        "out vec4 fragColor;\n" +
        "void main() {\n" +
        "  if (uRevealN >= 0) {\n" +
        "    bool show = false;\n" +
        "    for (int i = 0; i < 8; i++) {\n" +
        "      if (i >= uRevealN) break;\n" +
        "      vec4 r = uReveal[i];\n" +
        "      if (vUv.x >= r.x && vUv.x <= r.z && vUv.y >= r.y && vUv.y <= r.w) show = true;\n" +
        "    }\n" +
        "    if (!show) discard;\n" +
        "  }\n" +
        "  fragColor = texture(uTex, vUv) * uAlpha;\n" +
        "}\n";

    /**
     * Samples with the same rotation mapping as the OES rotate pass. uTransfer 3 takes the gamut
     * path with uGamut; 2 takes the HLG-named branch; any other value goes through pqEotf. pqEotf
     * maps code 1 to 10000 nits, because 1−C1 and C2−C3 both equal 0.1641, and pqInv(10000)
     * returns 1. hlgInv maps 0..1 onto 0..1 and meets itself at 0.5, where both branches give
     * 0.0833.
     */
    private static final String FRAGMENT_HDR_TO_SDR =
        "#version 300 es\n" +
        "#extension GL_OES_EGL_image_external_essl3 : require\n" +
        "precision highp float;\n" +
        "uniform samplerExternalOES uTex;\n" +
        "uniform mat4 uSt;\n" +
        "uniform vec2 uCoded;\n" +
        "uniform int uRot;\n" +
        "uniform int uTransfer;\n" +
        "uniform float uPeak;\n" +
        "uniform mat3 uGamut;\n" +
        "out vec4 fragColor;\n" +
        "\n" +
        "const float M1 = 2610.0 / 16384.0;\n" +
        "const float M2 = 2523.0 / 4096.0 * 128.0;\n" +
        "const float C1 = 3424.0 / 4096.0;\n" +
        "const float C2 = 2413.0 / 4096.0 * 32.0;\n" +
        "const float C3 = 2392.0 / 4096.0 * 32.0;\n" +
        "float pqEotf(float e) {\n" +
        "  float ep = pow(clamp(e, 0.0, 1.0), 1.0 / M2);\n" +
        "  return 10000.0 * pow(max(ep - C1, 0.0) / (C2 - C3 * ep), 1.0 / M1);\n" +
        "}\n" +
        "float pqInv(float nits) {\n" +
        "  float y = pow(max(nits, 0.0) / 10000.0, M1);\n" +
        "  return pow((C1 + C2 * y) / (1.0 + C3 * y), M2);\n" +
        "}\n" +
        "float hlgInv(float e) {\n" +
        "  const float a = 0.17883277;\n" +
        "  const float b = 1.0 - 4.0 * a;\n" +
        "  const float c = 0.559910729529562;\n" +
        "  float x = clamp(e, 0.0, 1.0);\n" +
        "  return x <= 0.5 ? x * x / 3.0 : (exp((x - c) / a) + b) / 12.0;\n" +
        "}\n" +
        "float eetf(float nits, float peak) {\n" +
        "  if (!(nits > 0.0)) return 0.0;\n" +
        "  float black = pqInv(0.0);\n" +
        "  float range = pqInv(peak) - black;\n" +
        "  float e1 = (pqInv(nits) - black) / range;\n" +
        "  float maxLum = (pqInv(203.0) - black) / range;\n" +
        "  if (maxLum >= 1.0) return nits;\n" +
        "  float ks = 1.5 * maxLum - 0.5;\n" +
        "  float e2 = e1;\n" +
        "  if (e1 >= ks) {\n" +
        "    float t = (min(e1, 1.0) - ks) / (1.0 - ks);\n" +
        "    float t2 = t * t;\n" +
        "    float t3 = t2 * t;\n" +
        "    e2 = (2.0 * t3 - 3.0 * t2 + 1.0) * ks + (t3 - 2.0 * t2 + t) * (1.0 - ks) + (-2.0 * t3 + 3.0 * t2) * maxLum;\n" +
        "  }\n" +
        "  return pqEotf(e2 * range + black);\n" +
        "}\n" +
        "float oetf709(float l) { return l < 0.018 ? 4.5 * l : 1.099 * pow(l, 0.45) - 0.099; }\n" +
        "vec3 gvHdrToSdr(vec3 e, int transfer, float peak) {\n" +
        "  vec3 l;\n" +
        "  if (transfer == 2) {\n" +
        "    vec3 s = vec3(hlgInv(e.r), hlgInv(e.g), hlgInv(e.b));\n" +
        "    float ys = dot(s, vec3(0.2627, 0.6780, 0.0593));\n" +
        "    l = 1000.0 * pow(max(ys, 0.0), 0.2) * s;\n" +
        "  } else {\n" +
        "    l = vec3(pqEotf(e.r), pqEotf(e.g), pqEotf(e.b));\n" +
        "  }\n" +
        "  float m = max(l.r, max(l.g, l.b));\n" +
        "  if (m > 0.0) l *= eetf(m, transfer == 2 ? 1000.0 : peak) / m;\n" +
        "  l /= 203.0;\n" +
        "  // BT.2020 → BT.709(线性光,按两套原色和 D65 现算的值,同 ColorMatrices.bt2020ToBt709)\n" +
        "  vec3 r7 = vec3(\n" +
        "    1.6604910021084347 * l.r - 0.5876411387885495 * l.g - 0.07284986331988486 * l.b,\n" +
        "    -0.12455047452159052 * l.r + 1.1328998971259598 * l.g - 0.008349422604369487 * l.b,\n" +
        "    -0.01815076335490522 * l.r - 0.10057889800800736 * l.g + 1.1187296613629125 * l.b);\n" +
        "  r7 = clamp(r7, 0.0, 1.0);\n" +
        "  return vec3(oetf709(r7.r), oetf709(r7.g), oetf709(r7.b));\n" +
        "}\n" +
        "// 非 709 原色的 SDR 源(原色矩阵见 ColorMatrices.getTransformMatrix):夹 → 反 709 OETF → 原色矩阵 → 夹 → 709 OETF\n" +
        "float invOetf709(float v) { return v < 0.081 ? v / 4.5 : pow((v + 0.099) / 1.099, 1.0 / 0.45); }\n" +
        "vec3 gvGamutToSdr(vec3 e, mat3 m) {\n" +
        "  vec3 c = clamp(e, 0.0, 1.0);\n" +
        "  vec3 l = vec3(invOetf709(c.r), invOetf709(c.g), invOetf709(c.b));\n" +
        "  vec3 r7 = clamp(m * l, 0.0, 1.0);\n" +
        "  return vec3(oetf709(r7.r), oetf709(r7.g), oetf709(r7.b));\n" +
        "}\n" +
        "\n" +
        "void main() {\n" +
        "  vec2 d = floor(gl_FragCoord.xy);\n" +
        "  vec2 c;\n" +
        "  if (uRot == 90) c = vec2(d.y, uCoded.y - 1.0 - d.x);\n" +
        "  else if (uRot == 180) c = vec2(uCoded.x - 1.0 - d.x, uCoded.y - 1.0 - d.y);\n" +
        "  else if (uRot == 270) c = vec2(uCoded.x - 1.0 - d.y, d.x);\n" +
        "  else c = d;\n" +
        "  vec2 st = vec2((c.x + 0.5) / uCoded.x, 1.0 - (c.y + 0.5) / uCoded.y);\n" +
        "  vec2 uv = (uSt * vec4(st, 0.0, 1.0)).xy;\n" +
        "  vec3 e = texture(uTex, uv).rgb;\n" +
        "  fragColor = vec4(uTransfer == 3 ? gvGamutToSdr(e, uGamut) : gvHdrToSdr(e, uTransfer, uPeak), 1.0);\n" +
        "}\n";

}
