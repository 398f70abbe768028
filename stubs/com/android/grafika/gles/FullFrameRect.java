// Stand-in for grafika's FullFrameRect (draws a texture over the whole viewport): no real GL; it
// passes the texture and matrix to its program.
package com.android.grafika.gles;

public class FullFrameRect {
    private final Texture2dProgram mProgram;

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
    }

    public int createTextureObject() {
        return mProgram.createTextureObject();
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        mProgram.draw(textureId, texMatrix);
    }
}
