// Stand-in for media3-effect's GlShaderProgram (media3-effect is not served here): one GL stage of the video
// frame processor. Only release() is called by the project.
package androidx.media3.effect;

import androidx.media3.common.VideoFrameProcessingException;

public interface GlShaderProgram {
    void release() throws VideoFrameProcessingException;
}
