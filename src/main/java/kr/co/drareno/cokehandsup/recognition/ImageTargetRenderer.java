/*
 * Drives a GLSurfaceView for image recognition and reports the first recognized trackable to its
 * owning activity. Surface callbacks are forwarded to ApplicationSession and AppRenderer. The
 * first size change of each surface uploads the textures and builds the shader program, and while
 * the model is still unloaded it also runs the activity's init hooks. onDrawFrame hands frames to
 * AppRenderer only while active. renderFrame, the AppRendererControl callback, reports one
 * trackable name and then latches until setIsRecognized resets it.
 */
package kr.co.drareno.cokehandsup.recognition;

import android.app.Activity;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.vuforia.Device;
import com.vuforia.State;
import com.vuforia.Trackable;
import com.vuforia.Vuforia;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import kr.co.drareno.cokehandsup.common.Utils;
import kr.co.drareno.cokehandsup.recognition.groundwork.AppRenderer;
import kr.co.drareno.cokehandsup.recognition.groundwork.AppRendererControl;
import kr.co.drareno.cokehandsup.recognition.groundwork.ApplicationSession;
import kr.co.drareno.cokehandsup.recognition.groundwork.utils.Application3DModel;
import kr.co.drareno.cokehandsup.recognition.groundwork.utils.Teapot;
import kr.co.drareno.cokehandsup.recognition.groundwork.utils.Texture;
import kr.co.drareno.cokehandsup.recognition.groundwork.utils.VuforiaUtils;

// Renderer that reports the first recognized image target to its activity.
public class ImageTargetRenderer implements GLSurfaceView.Renderer, AppRendererControl {
    /**
     * Latch read by renderFrame: once true, nothing further is reported until
     * setIsRecognized(false) rearms it.
     */
    private boolean recognized = false;

    /**
     * Checked by runtime type; only ImageTargets and LogoScanActivity receive init and recognition
     * callbacks, and any other activity gets neither.
     */
    private Activity activity;

    /**
     * Gates onDrawFrame and is passed to AppRenderer on every configuration change.
     */
    private boolean active = false;

    /**
     * Gates both the model load and the activity init callbacks in initGraphics.
     */
    private boolean modelLoaded = false;
    private boolean graphicsMade = false;
    private Application3DModel model3D;
    private Teapot teapot;

    // Vuforia.
    private ApplicationSession appSession;
    private AppRenderer appRenderer;

    /**
     * Program and handles are filled by initGraphics and rebuilt for each new surface.
     */
    private int shaderProgram;
    private int vertexPositionHandle;
    private int vertexTexCoordHandle;
    private int mvpMatrixHandle;
    private int texSamplerHandle;

    private Vector<Texture> textures;

    private float objectScale = 0.012f;

    public ImageTargetRenderer(Activity activity, ApplicationSession appSession) {
        this.activity = activity;
        this.appSession = appSession;
        // Passes this as the control object, so AppRenderer can call renderFrame here; the
        // renderer works in AR mode.
        this.appRenderer = new AppRenderer(this, this.activity, Device.MODE.MODE_AR, false, 0.01f, 5f);
    }

    // Called to draw the current frame.
    public void onDrawFrame(GL10 gl) {
        // Until setActive(true), nothing is drawn, not even the camera background.
        if (!this.active) {
            return;
        }

        appRenderer.render();
    }

    // Sets active flag.
    public void setActive(boolean active) {
        this.active = active;

        // Activating reconfigures the video background; deactivating only stops drawing in
        // onDrawFrame.
        if (this.active) {
            appRenderer.configureVideoBackground();
        }
    }

    // Called when the surface is created or recreated.
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d("ImageTargetRenderer", "GLRenderer.onSurfaceCreated");

        appSession.onSurfaceCreated();

        appRenderer.onSurfaceCreated();

        // Textures and the shader program belong to the GL context: a new surface makes them again.
        graphicsMade = false;
    }

    // Called when the surface changed size.
    public void onSurfaceChanged(GL10 gl, int width, int height) {

        Log.d("ImageTargetRenderer", "GLRenderer.onSurfaceChanged");
        appSession.onSurfaceChanged(width, height);
        // The new size reaches the session first, then the renderer is reconfigured with the
        // current active flag.
        appRenderer.onConfigurationChanged(this.active);
        // Runs on the first size change of each surface, not again on later ones. setTextures
        // must be called before it, since the texture loop has no null check.
        if (!graphicsMade) {
            initGraphics();
            graphicsMade = true;
        }
    }

    private void initGraphics() {
        // Define clear color
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, Vuforia.requiresAlpha() ? 0.0f : 1.0f);

        // Now generate the OpenGL texture objects and add settings
        for (Texture t : textures) {
            // Each texture gets one GL name written into its mTextureID[0]; linear filtering is
            // set, then its RGBA bytes are uploaded at mip level 0 with its stored width and
            // height.
            GLES20.glGenTextures(1, t.mTextureID, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t.mTextureID[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, t.mWidth, t.mHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, t.mData);
        }

        // The vertex shader multiplies each position by the model-view-projection matrix and
        // passes the texture coordinate through; the fragment shader samples the bound 2D texture.
        shaderProgram = VuforiaUtils.createProgramFromShaderSrc(" \n\nattribute vec4 vertexPosition; \nattribute vec2 vertexTexCoord; \n\nvarying vec2 texCoord; \n\nuniform mat4 modelViewProjectionMatrix; \n\nvoid main() \n{ \n   gl_Position = modelViewProjectionMatrix * vertexPosition; \n   texCoord = vertexTexCoord; \n} \n",
                " \n\nprecision mediump float; \n \nvarying vec2 texCoord; \nuniform sampler2D texSampler2D; \n \nvoid main() \n{ \n   gl_FragColor = texture2D(texSampler2D, texCoord); \n} \n");

        // Names must match the shader source; a name not active in the program yields -1 from
        // these lookups.
        vertexPositionHandle = GLES20.glGetAttribLocation(shaderProgram, "vertexPosition");
        vertexTexCoordHandle = GLES20.glGetAttribLocation(shaderProgram, "vertexTexCoord");
        mvpMatrixHandle = GLES20.glGetUniformLocation(shaderProgram, "modelViewProjectionMatrix");
        texSamplerHandle = GLES20.glGetUniformLocation(shaderProgram, "texSampler2D");

        // Loads only once. If loading throws, modelLoaded stays false, so the next surface's first
        // size change retries and repeats the activity init callbacks below.
        if (!this.modelLoaded) {
            // Both objects are created on every attempt; the model comes from the asset
            // "ImageTargets/Buildings.txt".
            teapot = new Teapot();

            try {
                this.model3D = new Application3DModel();
                model3D.loadModel(this.activity.getResources().getAssets(), "ImageTargets/Buildings.txt");
                modelLoaded = true;
            } catch (IOException e) {
                Log.e(ImageTargetRenderer.class.getSimpleName(), "Unable to load buildings");
            }

            // These run even when loading failed; ImageTargets first gets an empty message 0 on
            // its loadingDialogHandler and then init().
            if (this.activity instanceof ImageTargets) {
                ((ImageTargets) activity).loadingDialogHandler.sendEmptyMessage(0);
                ((ImageTargets) activity).init();
            } else if (this.activity instanceof LogoScanActivity) {
                ((LogoScanActivity) activity).initRendering();
            }
        }
    }

    public void updateConfiguration() {
        // Same reconfiguration as in onSurfaceChanged, for callers outside the GL callbacks.
        appRenderer.onConfigurationChanged(this.active);
    }

    @Override
    public void renderFrame(com.vuforia.State state, float[] projectionMatrix) {
        // Renders video background
        appRenderer.renderVideoBackground();

        // The background is drawn before depth testing and back-face culling are enabled.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        // enable back-face culling
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);

        // did we find any trackables this frame?
        for (int tIdx = 0; tIdx < state.getNumTrackableResults(); tIdx++) {
            Trackable trackable = state.getTrackableResult(tIdx).getTrackable();
            Utils.Log("trackable " + trackable.getName());
            String recognizedName = trackable.getName();

            if (!recognized) {
                recognized = true;
                // ImageTargets gets goThere() with no name, while LogoScanActivity receives the
                // trackable's name.
                if (this.activity instanceof ImageTargets)
                    ((ImageTargets) activity).goThere();
                else if (this.activity instanceof LogoScanActivity)
                    ((LogoScanActivity) activity).onLogoScan(recognizedName);

                break;
            }

            VuforiaUtils.checkGLError("Render Frame");

        }

        // Only depth testing is turned off here; back-face culling stays enabled between frames.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

    }

    public void setTextures(Vector<Texture> textures) {
        // Must be called before the first onSurfaceChanged; the vector is stored and iterated
        // there without a copy.
        this.textures = textures;
    }

    public void setIsRecognized(boolean recognized) {
        // Passing false lets the next frame with a trackable result report again.
        this.recognized = recognized;
    }
}
