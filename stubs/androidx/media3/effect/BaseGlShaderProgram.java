// Stand-in for media3-effect's BaseGlShaderProgram (media3-effect is not served here): a GlShaderProgram
// that draws each input frame into the framebuffer bound by the pipeline, at the size configure() returns.
// The pipeline stand-ins (Transformer, CompositionPlayer) call configure and drawFrame directly; there is no
// texture pool or input/output listener plumbing here, so release() has nothing of its own to free.
package androidx.media3.effect;

import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.Size;

public abstract class BaseGlShaderProgram implements GlShaderProgram {
    private final boolean useHighPrecisionColorComponents;
    private final int texturePoolCapacity;

    public BaseGlShaderProgram(boolean useHighPrecisionColorComponents, int texturePoolCapacity) {
        this.useHighPrecisionColorComponents = useHighPrecisionColorComponents;
        this.texturePoolCapacity = texturePoolCapacity;
    }

    public abstract Size configure(int inputWidth, int inputHeight) throws VideoFrameProcessingException;

    public abstract void drawFrame(int inputTexId, long presentationTimeUs) throws VideoFrameProcessingException;

    @Override
    public void release() throws VideoFrameProcessingException {
        // Nothing held here; subclasses free their own GL objects.
    }
}
