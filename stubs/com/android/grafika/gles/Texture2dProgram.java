// Stand-in for grafika's Texture2dProgram (the shader that draws a texture): no real GL; it hands
// out texture names and flags a draw of a texture it never made.
package com.android.grafika.gles;

import java.util.HashSet;
import java.util.Set;

public class Texture2dProgram {
    private static final int GL_INVALID_VALUE = 0x501;
    private static int sNextTexture = 1;

    public enum ProgramType {
        TEXTURE_EXT
    }

    private final Set<Integer> mTextures = new HashSet<>();

    public Texture2dProgram(ProgramType programType) {
    }

    int createTextureObject() {
        synchronized (Texture2dProgram.class) {
            int texture = sNextTexture++;
            mTextures.add(texture);
            return texture;
        }
    }

    void draw(int textureId, float[] texMatrix) {
        if (!mTextures.contains(textureId) || texMatrix == null || texMatrix.length < 16) {
            GlUtil.setError(GL_INVALID_VALUE);
        }
    }
}
