/*
 * Gives the base wallpaper service a new LessonThreeRenderer each time it asks for a renderer.
 */
package com.seldatro.wallpapers.openGL;

import android.opengl.GLSurfaceView;

public class LessonThreeWallpaperService extends OpenGLES2WallpaperService  {

    @Override
    GLSurfaceView.Renderer getNewRenderer() {
        return new LessonThreeRenderer();
    }
}
