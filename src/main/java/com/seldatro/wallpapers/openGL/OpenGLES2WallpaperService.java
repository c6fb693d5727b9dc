package com.seldatro.wallpapers.openGL;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * A live wallpaper drawn with OpenGL ES 2 by the renderer that the subclass gives: each engine
 * hosts a GLSurfaceView that draws into the wallpaper's own surface.
 */
public abstract class OpenGLES2WallpaperService extends WallpaperService {

    /**
     * Called once per engine, so every engine draws with its own renderer.
     */
    abstract GLSurfaceView.Renderer getNewRenderer();

    @Override
    public Engine onCreateEngine() {
        return new GLEngine();
    }

    class GLEngine extends Engine {

        /** A GLSurfaceView that draws into the engine's surface rather than a window of its own. */
        class WallpaperGLSurfaceView extends GLSurfaceView {

            WallpaperGLSurfaceView(Context context) {
                super(context);
            }

            /**
             * GLSurfaceView makes its EGL surface from getHolder(). Returning the engine's holder
             * sends the frames to the wallpaper.
             */
            @Override
            public SurfaceHolder getHolder() {
                return getSurfaceHolder();
            }

            /**
             * This view is never attached to a window, so the detach that stops its GL thread is
             * called by hand.
             */
            void onDestroy() {
                super.onDetachedFromWindow();
            }
        }

        WallpaperGLSurfaceView glSurfaceView;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            glSurfaceView = new WallpaperGLSurfaceView(OpenGLES2WallpaperService.this);
            // Must come before setRenderer, which starts the GL thread.
            glSurfaceView.setEGLContextClientVersion(2);
            glSurfaceView.setRenderer(getNewRenderer());
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            // While hidden, the GL thread is paused and no frames are drawn.
            if (visible) {
                glSurfaceView.onResume();
            } else {
                glSurfaceView.onPause();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            glSurfaceView.onDestroy();
        }
    }
}
