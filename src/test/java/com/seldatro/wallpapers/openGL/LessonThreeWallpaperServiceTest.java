/*
 * Robolectric tests for the OpenGL wallpaper. One test walks an engine through create, show, hide
 * and destroy, and checks that its GL view uses the engine's surface holder. The other calls the
 * renderer's callbacks directly and checks the projection's aspect ratio, that time changes the
 * frame, and that the light stays two units from the cube's centre.
 */
package com.seldatro.wallpapers.openGL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LessonThreeWallpaperServiceTest {

    @Test
    public void engineHostsAGlViewOnTheWallpaperSurfaceThroughItsLife() {
        LessonThreeWallpaperService service = Robolectric.setupService(LessonThreeWallpaperService.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        // onCreate is called by hand, as the wallpaper host would, so that glSurfaceView exists.
        engine.onCreate(engine.getSurfaceHolder());

        OpenGLES2WallpaperService.GLEngine glEngine = (OpenGLES2WallpaperService.GLEngine) engine;
        // The GL view's holder is the engine's own, so GL draws on the wallpaper surface.
        assertSame(engine.getSurfaceHolder(), glEngine.glSurfaceView.getHolder());
        engine.onVisibilityChanged(true);
        engine.onVisibilityChanged(false);
        engine.onDestroy();
    }

    @Test
    public void rendererTurnsTheCubeAndMovesTheLightAsTimeGoesOn() {
        LessonThreeWallpaperService service = Robolectric.setupService(LessonThreeWallpaperService.class);
        LessonThreeRenderer renderer = (LessonThreeRenderer) service.getNewRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 200, 100);
        // The frustum is as wide as the surface's aspect ratio.
        assertEquals(2f, renderer.projectionMatrix[5] / renderer.projectionMatrix[0], 1e-6f);

        // The first frame gives the baseline that the second one is compared with.
        renderer.onDrawFrame(null);
        float[] model = renderer.modelMatrix.clone();
        float[] light = renderer.lightPosInEyeSpace.clone();
        // This moves SystemClock.uptimeMillis, which the renderer reads; 1,500 ms turns both the
        // cube and the light by 54 degrees.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        renderer.onDrawFrame(null);

        assertFalse(Arrays.equals(model, renderer.modelMatrix));
        assertFalse(Arrays.equals(light, renderer.lightPosInEyeSpace));
        // The light keeps circling the cube's centre, two units out.
        for (float[] position : new float[][] {light, renderer.lightPosInEyeSpace}) {
            // modelMatrix[12..14] is the translation, the cube's centre at (0, 0, -5). The view
            // leaves points unchanged, so eye space matches world space here.
            float dx = position[0] - renderer.modelMatrix[12];
            float dy = position[1] - renderer.modelMatrix[13];
            float dz = position[2] - renderer.modelMatrix[14];
            // It holds for both frames, since the light's radius does not depend on the angle.
            assertEquals(2f, (float) Math.sqrt(dx * dx + dy * dy + dz * dz), 1e-4f);
        }
    }
}
