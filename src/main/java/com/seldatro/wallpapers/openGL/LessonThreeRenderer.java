/*
 * Draws a cube and the point light that lights it with OpenGL ES 2. The constructor fills three
 * direct buffers with the cube's 36 vertices. onSurfaceCreated sets GL state and the fixed view,
 * and links two programs with fixed attribute locations. onSurfaceChanged sets the projection from
 * the surface's aspect ratio. onDrawFrame derives one angle from uptime, places the light and the
 * cube with it, draws the cube, then draws the light as a point. The matrices are package-visible
 * fields, so the test can read the last frame's model matrix and eye-space light position.
 */
package com.seldatro.wallpapers.openGL;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Per-fragment (per-pixel) lighting: a cube turns in front of the viewer while a point light,
 * drawn as a white point, circles it. Both go round once every ten seconds.
 */
public class LessonThreeRenderer implements GLSurfaceView.Renderer {

    /**
     * The vertex shader hands on the eye-space position and normal. The normal is transformed with
     * w = 0, so translation does not move it, and the model matrix only rotates and translates,
     * with no scaling to distort normals.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 u_MVPMatrix;\n"
            + "uniform mat4 u_MVMatrix;\n"
            + "attribute vec4 a_Position;\n"
            + "attribute vec4 a_Color;\n"
            + "attribute vec3 a_Normal;\n"
            + "varying vec3 v_Position;\n"
            + "varying vec4 v_Color;\n"
            + "varying vec3 v_Normal;\n"
            + "void main() {\n"
            + "  v_Position = vec3(u_MVMatrix * a_Position);\n"
            + "  v_Color = a_Color;\n"
            + "  v_Normal = vec3(u_MVMatrix * vec4(a_Normal, 0.0));\n"
            + "  gl_Position = u_MVPMatrix * a_Position;\n"
            + "}\n";

    // The light is worked out for each fragment from the interpolated position and normal.
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform vec3 u_LightPos;\n"
            + "varying vec3 v_Position;\n"
            + "varying vec4 v_Color;\n"
            + "varying vec3 v_Normal;\n"
            + "void main() {\n"
            + "  vec3 toLight = u_LightPos - v_Position;\n"
            + "  float diffuse = max(dot(normalize(v_Normal), normalize(toLight)), 0.1);\n"
            + "  diffuse = diffuse / (1.0 + 0.25 * dot(toLight, toLight));\n"
            + "  gl_FragColor = v_Color * diffuse;\n"
            + "}\n";

    /**
     * The light is drawn as a 5-pixel point; this program has only a position attribute and an MVP
     * uniform.
     */
    private static final String POINT_VERTEX_SHADER =
            "uniform mat4 u_MVPMatrix;\n"
            + "attribute vec4 a_Position;\n"
            + "void main() {\n"
            + "  gl_Position = u_MVPMatrix * a_Position;\n"
            + "  gl_PointSize = 5.0;\n"
            + "}\n";

    /**
     * Every fragment of the light's point is opaque white.
     */
    private static final String POINT_FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "void main() {\n"
            + "  gl_FragColor = vec4(1.0);\n"
            + "}\n";

    /**
     * 6 faces, 2 triangles each, 3 vertices each gives 36. Each buffer's component count is its
     * capacity divided by this: for colors, 144 / 36 = 4.
     */
    private static final int VERTEX_COUNT = 36;
    /**
     * w = 1 makes multiplyMV treat this as a point, so the matrices' translations move it.
     */
    private static final float[] LIGHT_POS_IN_MODEL_SPACE = {0f, 0f, 0f, 1f};

    /**
     * These are left package-visible so the test can compare them across frames.
     */
    final float[] modelMatrix = new float[16];
    final float[] viewMatrix = new float[16];
    final float[] projectionMatrix = new float[16];
    final float[] lightModelMatrix = new float[16];
    /**
     * The fragment shader subtracts v_Position from this, so both must be in eye space.
     */
    final float[] lightPosInEyeSpace = new float[4];
    private final float[] mvMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    private final float[] lightPosInWorldSpace = new float[4];

    /**
     * glVertexAttribPointer reads client-side arrays from direct buffers in native byte order.
     */
    private final FloatBuffer positions = floatBuffer(VERTEX_COUNT * 3);
    private final FloatBuffer colors = floatBuffer(VERTEX_COUNT * 4);
    private final FloatBuffer normals = floatBuffer(VERTEX_COUNT * 3);
    // In the order of the cube program's attribute locations.
    private final FloatBuffer[] attributes = {positions, colors, normals};

    private int cubeProgram;
    private int pointProgram;

    public LessonThreeRenderer() {
        // Each face is two triangles, counter-clockwise seen from outside. A face on the positive
        // side of an axis is that axis's colour (red, green, blue), the opposite face its
        // complement.
        float[][] corners = {{-1f, -1f}, {1f, -1f}, {1f, 1f}, {-1f, -1f}, {1f, 1f}, {-1f, 1f}};
        // axis = face % 3 picks x, y or z, and side is +1 for faces 0 to 2 and -1 for faces 3 to
        // 5. The two corner coordinates go to the next two axes in cyclic order. For example, face
        // 4 is axis y with side -1: y = -1, corner (a, b) becomes z = a and x = b, the normal is
        // (0, -1, 0), and the colour is (1, 0, 1).
        for (int face = 0; face < 6; face++) {
            int axis = face % 3;
            float side = face < 3 ? 1f : -1f;
            for (int i = 0; i < 6; i++) {
                // On negative faces the six corners are taken in reverse, which reverses each
                // triangle's winding. Those faces then stay counter-clockwise seen from outside,
                // even though their normal points the other way, so back-face culling keeps them.
                float[] corner = corners[side > 0 ? i : 5 - i];
                float[] position = new float[3];
                float[] normal = new float[3];
                float[] color = {0f, 0f, 0f, 1f};
                position[axis] = side;
                position[(axis + 1) % 3] = corner[0];
                position[(axis + 2) % 3] = corner[1];
                normal[axis] = side;
                for (int k = 0; k < 3; k++) {
                    // On a positive face only the axis's own channel is 1; on a negative face the
                    // other two channels are 1.
                    color[k] = (k == axis) == (side > 0) ? 1f : 0f;
                }
                // Each put advances its buffer's position, so after the loop every buffer sits at
                // its end; onDrawFrame rewinds them.
                positions.put(position);
                normals.put(normal);
                colors.put(color);
            }
        }
    }

    /**
     * A float takes 4 bytes.
     */
    private static FloatBuffer floatBuffer(int floats) {
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        // Culling drops triangles wound clockwise on screen, which relies on the constructor's
        // winding.
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        // The eye stays at the origin, looking down the negative z axis.
        Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, 0f, 0f, 0f, -1f, 0f, 1f, 0f);
        // link binds the given names to locations 0, 1 and 2 in order. These match the attributes
        // array, which onDrawFrame passes to GL by index.
        cubeProgram = link(VERTEX_SHADER, FRAGMENT_SHADER, "a_Position", "a_Color", "a_Normal");
        pointProgram = link(POINT_VERTEX_SHADER, POINT_FRAGMENT_SHADER, "a_Position");
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        // A 200 by 100 surface gives a ratio of 2, so the near plane spans x from -2 to 2 and y
        // from -1 to 1. The test checks that projectionMatrix[5] / projectionMatrix[0] comes out
        // 2.
        float ratio = (float) width / height;
        // Near 1 and far 10 hold the whole scene: the cube sits around z = -5 and the light
        // between z = -3 and z = -7.
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -1f, 1f, 1f, 10f);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // An uptime of 12,500 ms gives 2,500 × 0.036 = 90 degrees; the remainder keeps the angle
        // within 0 to 360.
        float angle = (SystemClock.uptimeMillis() % 10000L) * 0.036f;

        // The light circles the cube's centre, two units out.
        Matrix.setIdentityM(lightModelMatrix, 0);
        // translateM and rotateM multiply on the right, so the point is first moved out 2 along z,
        // then rotated about y, then moved to z = -5. The result is a circle of radius 2 round (0,
        // 0, -5).
        Matrix.translateM(lightModelMatrix, 0, 0f, 0f, -5f);
        Matrix.rotateM(lightModelMatrix, 0, angle, 0f, 1f, 0f);
        Matrix.translateM(lightModelMatrix, 0, 0f, 0f, 2f);
        Matrix.multiplyMV(lightPosInWorldSpace, 0, lightModelMatrix, 0, LIGHT_POS_IN_MODEL_SPACE, 0);
        // The view looks from the origin down -z with y up, so it leaves points unchanged, yet the
        // light still goes through viewMatrix, as the cube does.
        Matrix.multiplyMV(lightPosInEyeSpace, 0, viewMatrix, 0, lightPosInWorldSpace, 0);

        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, 0f, 0f, -5f);
        // Rotating about (1, 1, 0) after the translation tumbles the cube in place, so
        // modelMatrix[12..14] stays at (0, 0, -5).
        Matrix.rotateM(modelMatrix, 0, angle, 1f, 1f, 0f);

        GLES20.glUseProgram(cubeProgram);
        // Location i takes buffer i with capacity / 36 components: 3 for positions, 4 for colors
        // and 3 for normals.
        for (int i = 0; i < attributes.length; i++) {
            // GL reads from the buffer's current position, which the constructor left at the end.
            attributes[i].position(0);
            GLES20.glVertexAttribPointer(i, attributes[i].capacity() / VERTEX_COUNT, GLES20.GL_FLOAT, false, 0, attributes[i]);
            GLES20.glEnableVertexAttribArray(i);
        }
        // MV is built first and kept, because the shader needs it separately to put positions and
        // normals in eye space.
        Matrix.multiplyMM(mvMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(cubeProgram, "u_MVMatrix"), 1, false, mvMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(cubeProgram, "u_MVPMatrix"), 1, false, mvpMatrix, 0);
        GLES20.glUniform3f(GLES20.glGetUniformLocation(cubeProgram, "u_LightPos"),
                lightPosInEyeSpace[0], lightPosInEyeSpace[1], lightPosInEyeSpace[2]);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, VERTEX_COUNT);

        // The light itself: one point at the origin of its model space.
        GLES20.glUseProgram(pointProgram);
        // With the arrays disabled, location 0, which is also the point program's a_Position,
        // takes the constant value set next instead of reading the cube's positions.
        for (int i = 0; i < attributes.length; i++) {
            GLES20.glDisableVertexAttribArray(i);
        }
        // The one point is (0, 0, 0, 1); lightModelMatrix alone decides where it lands.
        GLES20.glVertexAttrib4fv(0, LIGHT_POS_IN_MODEL_SPACE, 0);
        Matrix.multiplyMM(mvMatrix, 0, viewMatrix, 0, lightModelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(pointProgram, "u_MVPMatrix"), 1, false, mvpMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
    }

    /**
     * Compiles both shaders and binds each given name to its index before linking, because
     * bindings only take effect at link time. It throws with the program's info log if linking
     * fails.
     */
    private static int link(String vertexShader, String fragmentShader, String... attributes) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, "vertex", vertexShader));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, "fragment", fragmentShader));
        for (int i = 0; i < attributes.length; i++) {
            GLES20.glBindAttribLocation(program, i, attributes[i]);
        }
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A zero program id is treated as a failure too.
        if (program == 0 || status[0] == 0) {
            throw new RuntimeException("Error linking program: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    /**
     * Throws with the shader's info log on failure; name only labels the message.
     */
    private static int compile(int type, String name, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (shader == 0 || status[0] == 0) {
            throw new RuntimeException("Error compiling " + name + " shader: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
