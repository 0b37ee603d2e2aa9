package kr.co.drareno.cokehandsup.recognition.VideoPlayback;

import static android.opengl.GLES20.*;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.opengl.GLES11Ext;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import com.vuforia.Matrix44F;
import com.vuforia.Renderer;
import com.vuforia.Vec3F;
import com.vuforia.Vuforia;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import kr.co.drareno.cokehandsup.common.Utils;
import kr.co.drareno.cokehandsup.recognition.VideoPlayback.VideoPlayerHelper.MEDIA_STATE;
import kr.co.drareno.cokehandsup.recognition.VideoPlayback.VideoPlayerHelper.MEDIA_TYPE;
import kr.co.drareno.cokehandsup.recognition.groundwork.ApplicationSession;
import kr.co.drareno.cokehandsup.recognition.groundwork.utils.VuforiaUtils;

// Draws the camera background and the chroma-keyed video quad.
public class VideoPlaybackRenderer implements GLSurfaceView.Renderer
{
    /**
     * Two triangles of three indices each, matching the indices array.
     */
    static int               indexCount = 6;
    Buffer vertexBuffer;
    Buffer texCoordBuffer;
    Buffer indexBuffer;
    Buffer normalBuffer;

    
    // Variable controlling video snapshot. If true, a frame snapshot is
    // requested but we're still waiting for it to be received.
    boolean snapshotRequested = false;
    
	public boolean mIsActive = false;
	
    // Modelview matrices for the video frames:
    Matrix44F[]                   modelViewMatrices;
    public int[]              videoPlaybackTextureID;
    
    // Flag indicating whether or not to draw the video for any given target
    boolean[] isDrawn;
	
    private long[]                    seekTimes;
    private int[]                     seekPositions;
    private boolean[]                 playOnLoad;
    VideoPlayerHelper.MEDIA_STATE[]            mediaStates;
    private boolean[]                 loadPending;
    private String[]                     videoPaths;
    
    // texture coordinates
    private float[]                    texCoords = { 0.0f, 0.0f,
                                                     1.0f, 0.0f,
                                                     1.0f, 1.0f,
                                                     0.0f, 1.0f };
    private float[]                    baseTexCoords = { 0.0f, 0.0f,
                                                         1.0f, 0.0f,
                                                         1.0f, 1.0f,
                                                         0.0f, 1.0f };
       
    // geometry vertices
    double[] vertexCoords =
	{ -1.0, -1.0, 0.0,
    	1.0, -1.0, 0.0,
    	1.0,  1.0, 0.0,
    	-1.0,  1.0, 0.0 };
    
    double[] textureCoords =
	{ 0, 0,
	1, 0,
	1, 1,
	0, 1 };
    
    double[] normalCoords =
	{ 0, 0, 1,
	0, 0, 1,
	0, 0, 1,
	0, 0, 1 };

	/**
	 * Both triangles wind counter-clockwise seen from +z, which keeps the quad visible when
	 * GL_BACK is culled with GL_CCW front faces.
	 */
	short[] indices =
    	{ 0, 1, 2, 2, 3, 0 }; 

    int                  surfaceWidth;
    int                  surfaceHeight;
    public int screenWidth;
    public int screenHeight;
    public int statusHeight;
    public float mDensity = 1.0f;
    
    // Array for storing the target dimensions to correctly adjust the video
    // size
    public Vec3F[]              targetPositiveDimensions;
	float[] aspectRatios;
	
	
    private int                  shaderProgram;
    private int                  vertexPositionLocation;
    private int                  vertexNormalLocation;
    private int                  vertexTexCoordLocation;
    private int                   mvpMatrixLocation;
    private int                   texSamplerLocation;

    private VideoPlayerHelper[]   players = null;
    private MEDIA_TYPE[]         mediaTypes = null;
    
    private float[][]            textureTransforms = null;
    
    int                           playerCount;
    boolean[]                     loops;
    ApplicationSession            session;
    
    // Whether the video quad is drawn
    boolean                       showVideo = false;
    
    public interface OnCompletionListener {
    	boolean onCompletion(int id);
    	void onPlaybackEnd();
    }
    OnCompletionListener completionListener = null;
    

    /**
     * Both arrays are indexed by the drawn player and must be set through setRepeatPos before
     * showVideo becomes true.
     */
    int[] repeatStartPositions;
    int[] repeatEndPositions;
    
    /**
     * Must hold a 16-float column-major model-view matrix before the video is shown; onDrawFrame
     * clones it.
     */
    float[] videoPosition;
    public void setShowVideo(boolean showVideo) {
    	this.showVideo = showVideo;
    }
    
    public void setVideoPosition(float[] videoPosition) {
    	this.videoPosition = videoPosition;
    }
    
    public void setRepeatPos(int[] startPositions, int[] endPositions) {
    	this.repeatStartPositions = startPositions;
    	this.repeatEndPositions = endPositions;
    }

    SnapshotListener snapshotListener;
    public interface SnapshotListener {
    	public void onSnapshot(Bitmap snapshot);
    }

    public void snapshot() {
        this.snapshotRequested = true;
    }

    public void setSnapshotListener(SnapshotListener listener) {
    	this.snapshotListener = listener;
    }


    /**
     * count fixes the length of every per-player array, so each index i passed to the setters must
     * be in [0, count).
     */
    public VideoPlaybackRenderer(ApplicationSession session, int count) {
        this.session = session;
        this.playerCount = count;

        // This must run before the loops below, which fill targetPositiveDimensions and
        // modelViewMatrices.
        allocateArrays();
        
        players = new VideoPlayerHelper[playerCount];
        videoPaths = new String[playerCount];
        loops = new boolean[playerCount];
        mediaTypes = new MEDIA_TYPE[playerCount];
        seekPositions= new int[playerCount];
        playOnLoad = new boolean[playerCount];
        seekTimes = new long[playerCount];
        loadPending = new boolean[playerCount];
        textureTransforms = new float[playerCount][16];
        
        for (int i = 0; i < playerCount; i++)
        {
            players[i] = null;
            videoPaths[i] = "";
            loops[i] = false;
            mediaTypes[i] = MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;
            seekPositions[i] = 0;
            playOnLoad[i] = false;
            // -1 is the reset value; onDrawFrame writes it again after every frame.
            seekTimes[i] = -1;
            loadPending[i] = false;
        }
        
        for (int i=0; i < playerCount; i++) {
        	targetPositiveDimensions[i] = new Vec3F();
        }
        
        for (int i = 0; i < playerCount; i++) {
        	modelViewMatrices[i] = new Matrix44F();
        }
        
    }

    void allocateArrays() {
    	videoPlaybackTextureID = new int[playerCount];
    	targetPositiveDimensions = new Vec3F[playerCount];
        modelViewMatrices = new Matrix44F[playerCount];
        isDrawn = new boolean[playerCount];
        mediaStates = new MEDIA_STATE[playerCount];
        aspectRatios = new float[playerCount];
    }
    
    
    // Store the player helper object passed from the main activity
    public void setVideoPlayerHelper(int i, VideoPlayerHelper newPlayer)
    {
        this.players[i] = newPlayer;
    }
    
    
    public void requestLoad(int i, String movieName, int seekPosition, boolean
    	playImmediately) {
        this.videoPaths[i] = movieName;
        this.seekPositions[i] = seekPosition;
        this.playOnLoad[i] = playImmediately;
        this.loadPending[i] = true;
    }

    public void requestLoad(int i, String movieName, int seekPosition, boolean playImmediately, boolean loop) {
        this.videoPaths[i] = movieName;
        this.seekPositions[i] = seekPosition;
        this.playOnLoad[i] = playImmediately;
        this.loadPending[i] = true;
        this.loops[i] = loop;
    }
    
    
    // Called when the surface is created or recreated.
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {			
        initRendering();

        // Call Vuforia function to (re)initialize rendering after first use
        // or after OpenGL ES context was lost (e.g. after onPause/onResume):
        Vuforia.onSurfaceCreated();
        
        for (int i = 0; i < playerCount; i++)
        {           
            if (players[i] != null)
            {
                // The texture IDs exist only after initRendering, so this has to follow it.
                boolean canSetTexture = players[i].setupSurfaceTexture(videoPlaybackTextureID[i]);
                if (!canSetTexture)
                {
                    mediaTypes[i] = MEDIA_TYPE.FULLSCREEN;    
                }
                else
                {
                    mediaTypes[i] = MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;    
                }
                
                // If a load request was called before GL was initialised
                // we can now proceed
                if (loadPending[i])
                {
                    players[i].load(videoPaths[i], mediaTypes[i], playOnLoad[i], seekPositions[i], loops[i]);
                    loadPending[i] = false;
                }
            }
        } 
    }


    // Called when the surface changed size.
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        // Call Vuforia function to handle render surface size changes:
        Vuforia.onSurfaceChanged(width, height);
        
        surfaceWidth = width;
        surfaceHeight = height;
        

        Utils.Log("onSurfaceChanged, surfaceWidth:" + surfaceWidth + ", surfaceHeight:" + surfaceHeight);
        Utils.Log("onSurfaceChanged, screen(" + screenWidth + ", " + screenHeight);
        
        for (int i = 0; i < playerCount; i++)
        {
            // This catches loads still pending after onSurfaceCreated. This overload passes no
            // loops argument.
            if (loadPending[i] && players[i] != null)
            {            	
                players[i].load(videoPaths[i], mediaTypes[i], playOnLoad[i], seekPositions[i]);
                loadPending[i] = false;
            }
        }      
    }
    
    // Capture the current frame.
    private Bitmap captureFrame(int x, int y, int w, int h) throws OutOfMemoryError {    	
    	    // Two int arrays of w*h each are allocated, so a large capture can throw
    	    // OutOfMemoryError.
    	    int[] pixelArray      = new int[w*h];
    	    int[] argbPixelArray  = new int[w*h];
    	    IntBuffer pixelBuffer = IntBuffer.wrap(pixelArray);
    	    pixelBuffer.position(0);
    	    
    	    try 
    	    {        
    	        Renderer.getInstance().updateVideoBackgroundTexture();
    	        glReadPixels(x,y,w,h,GL_RGBA,GL_UNSIGNED_BYTE,pixelBuffer);
    	        
    	        // convert from ABGR, flipping the rows
    	        for(int i=0; i<h ;i++)
    	        {
    	            for(int j=0; j<w; j++) 
    	            {
    	                int p = pixelArray[i*w+j];
    	                int b = (p & 0x00ff0000) >> 16;
    	                int r = (p & 0x000000ff) << 16;
    	                // Alpha and green keep their places; only red and blue swap. Example:
    	                // 0xFF332211 becomes 0xFF112233.
    	                int ga = p & 0xff00ff00;
    	                argbPixelArray[(h-i-1)*w+j] = ga | r | b;
    	            }
    	        }
    	    } 
    	    catch (GLException glExc) 
    	    {
    	    	// On a GL error the listener receives null instead of a bitmap.
    	    	return null;
    	    }
    	    
    	    // Create a Bitmap
    	    return Bitmap.createBitmap(argbPixelArray, w, h, Config.ARGB_8888);
    }
    
   
    // Draws the camera background and, when shown, the video quad.
    @Override
    public void onDrawFrame(GL10 gl)
    {
		// While inactive nothing is cleared or drawn.
		if (!mIsActive)
            return;
        
        // This stays 0 if no player is PLAYING; otherwise the last playing index wins. The player
        // at this index must be non-null.
        int playingIndex = 0;
        
        for (int i = 0; i < playerCount; i++)
        {
            if (players[i] != null)
            {
                if (players[i].isPlayableOnTexture())
                {
                    // Upon pressing play, the texture will not contain a video
                    // frame until the first call to updateTexImage() in
                    // VideoPlayerHelper.
                    if (players[i].getStatus() == MEDIA_STATE.PLAYING)
                    {
                        players[i].updateVideoData();
                        players[i].getSurfaceTextureTransformMatrix(textureTransforms[i]);
                        updateTextureCoords(i,
                            players[i].getVideoWidth(),
                            players[i].getVideoHeight(),
                            textureTransforms[i]);
                        playingIndex = i;
                    }
                }
                // This method indicates when the stream has finished so
                // that it can be seeked backwards to the beginning again
                // ready to be played
                setMediaState(i , players[i].getStatus().getNumericType());
            }
        }
        
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        Renderer.getInstance().begin();
        Renderer.getInstance().drawVideoBackground();
        // The background is drawn before depth testing is enabled, so it never occludes the quad.
        glEnable(GL_DEPTH_TEST);

        // handle face culling, we need to detect if we are using reflection
        // to determine the direction of the culling
        int[] vp = session.getViewport();
        glViewport(vp[0], vp[1], vp[2], vp[3]);
        
        glEnable(GL_CULL_FACE);
        // With reflection the image is mirrored, which reverses the winding, so the front face
        // flips to keep the quad from being culled.
        glCullFace(GL_BACK);
        // 1: reflection on
        if (Renderer.getInstance().getVideoBackgroundConfig().getReflection() == 1)
            glFrontFace(GL_CW); // Front camera
        else
            glFrontFace(GL_CCW); // Back camera

        // Clears last frame's state so only the player drawn this frame is marked.
        float[] temp = { 0f, 0f, 0f };
        for (int i=0; i < playerCount; i++)
        {
            isDrawn[i] = false;
            targetPositiveDimensions[i].setData(temp);
        }
        int currentPos = players[playingIndex].getCurrentPosition();
    	// Nothing is drawn until the player's position passes 50.
    	if (showVideo && currentPos > 50 ) {
			// Once the repeat end is reached, the video is hidden unless a listener returns true.
			// The quad is still drawn this frame.
			if (repeatEndPositions[playingIndex] <= currentPos && repeatStartPositions[playingIndex] != -1) {
				if (completionListener != null) {
					if (!completionListener.onCompletion(playingIndex)) {
						setShowVideo(false);
					}
				} else {
					setShowVideo(false);
				}
			}
			
            // There can be more than one target with a video playing
            // so just determine the currently playing video 
        	isDrawn[playingIndex] = true;

            // The clone keeps scaleM below from altering the caller's videoPosition array.
            float[] modelViewMatrixUser = videoPosition.clone();
            
            modelViewMatrices[playingIndex].setData(modelViewMatrixUser);
            
            // Only the x value, 123.5, is used for scaling. The quad spans -1..1, so for a
            // 1280x720 frame (aspect 0.5625) it becomes 247 wide and about 138.9 high. If no frame
            // has been processed for this index, the aspect is 0 and the quad has zero height.
            float[] tempData = { 123.5f, 86.5f, 0 };
            targetPositiveDimensions[playingIndex].setData(tempData);
            
            float[] modelViewProjection = new float[16];
            
            Matrix.scaleM(modelViewMatrixUser, 0, targetPositiveDimensions[playingIndex].getData()[0], targetPositiveDimensions[playingIndex].getData()[0] * aspectRatios[playingIndex], targetPositiveDimensions[playingIndex].getData()[0]);
            
            Matrix.multiplyMM(modelViewProjection, 0, session
                .getProjectionMatrix().getData(), 0, modelViewMatrixUser, 0);
                            
            // Blending lets the shader's chroma-key alpha show the camera background through.
            glEnable(GL_BLEND);
            glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
            
            glUseProgram(shaderProgram);

    		glVertexAttribPointer(vertexPositionLocation, 3,
                    GL_FLOAT, false, 0, vertexBuffer);
    		glVertexAttribPointer(vertexNormalLocation, 3, GL_FLOAT, false, 0, normalBuffer);
    		
    		// A new buffer is built each frame because texCoords changes with the texture
    		// transform.
    		glVertexAttribPointer(vertexTexCoordLocation, 2, GL_FLOAT, false,
                    0, floatArrayToBuffer(texCoords));
    		
            glEnableVertexAttribArray(vertexPositionLocation);
            glEnableVertexAttribArray(vertexNormalLocation);
            
            glEnableVertexAttribArray(vertexTexCoordLocation);

    		// activate texture 0, bind it, and pass to shader
            glActiveTexture(GL_TEXTURE0);
            // The external OES target matches samplerExternalOES in the shader. Unit 0 matches the
            // sampler uniform set below.
            glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoPlaybackTextureID[playingIndex]);
            
            // pass the model view matrix to the shader
            glUniformMatrix4fv(mvpMatrixLocation, 1, false, modelViewProjection, 0);
            
            // pass the texture sampler to the shader
            glUniform1i(texSamplerLocation, 0);
            
            // finally draw the video quad
            glDrawElements(GL_TRIANGLES, indexCount, GL_UNSIGNED_SHORT, indexBuffer);
            
            glDisableVertexAttribArray(vertexPositionLocation);
            glDisableVertexAttribArray(vertexNormalLocation);
            glDisableVertexAttribArray(vertexTexCoordLocation);
            
            glUseProgram(0);
               
            glDisable(GL_BLEND);
        }
        glDisable(GL_DEPTH_TEST);
        Renderer.getInstance().end();
    	
        // Reset the seek time of the drawn player to -1.
        seekTimes[playingIndex] = -1;
        
        if (snapshotListener != null && snapshotRequested) {
            snapshotRequested = false;
            // The capture happens after end(), so the frame is complete. The flag is cleared
            // before the callback, so one request yields one call.
            snapshotListener.onSnapshot(captureFrame(0, 0, Math.max(screenWidth, surfaceWidth), Math.max(screenHeight, surfaceHeight)));
        }
    }
    

    @SuppressLint("InlinedApi")
	void initRendering()
    {     
        Log.d("VideoPlaybackRenderer", "VideoPlayback VideoPlaybackRenderer initRendering");
        
        // Define clear color
        glClearColor(0.0f, 0.0f, 0.0f, 0.0f );
        
        // Now generate the OpenGL texture objects and add settings
        for (int i = 0; i < playerCount; i++)
        {
            // This writes each new texture name into videoPlaybackTextureID at offset i.
            glGenTextures(1, videoPlaybackTextureID, i);
            glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                videoPlaybackTextureID[i]);
            glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL_TEXTURE_MIN_FILTER, GL_LINEAR);
            glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            
            glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        }
        
        shaderProgram = VuforiaUtils.createProgramFromShaderSrc(VideoPlaybackShaders.VIDEO_PLAYBACK_VERTEX_SHADER, VideoPlaybackShaders.VIDEO_PLAYBACK_FRAGMENT_SHADER);
        
        // These names must match the attribute and uniform names in VideoPlaybackShaders.
        vertexPositionLocation = glGetAttribLocation(
            shaderProgram, "vertexPosition");
        vertexNormalLocation = glGetAttribLocation(
                shaderProgram, "vertexNormal");
        vertexTexCoordLocation = glGetAttribLocation(
            shaderProgram, "vertexTexCoord");
        mvpMatrixLocation = glGetUniformLocation(
            shaderProgram, "modelViewProjectionMatrix");
        texSamplerLocation = glGetUniformLocation(
            shaderProgram, "texSamplerOES");

        vertexBuffer = doubleArrayToBuffer(vertexCoords);
        texCoordBuffer = doubleArrayToBuffer(textureCoords);
        indexBuffer = shortArrayToBuffer(indices);
        normalBuffer = doubleArrayToBuffer(normalCoords);
        
    }
    
    
    /**
     * Each value is narrowed to a 4-byte float to match the GL_FLOAT attribute pointers.
     */
    private Buffer doubleArrayToBuffer(double[] a) {
  	  ByteBuffer bb = ByteBuffer.allocateDirect(a.length * 4); //버퍼 선언
  	  bb.order(ByteOrder.LITTLE_ENDIAN); //존재하는 비트들을 가장 낮은 자리 수부터 해석
  	  for (double i : a) //배열 a에서 들어가있는 요소만큼 반복해서 실행
  	     bb.putFloat((float)i);
  	  // Position returns to 0, so GL reads from the first element.
  	  bb.rewind(); // mark 되어있는 값이 있다면 초기화
  	  return bb; //변환해서 반환
  	 }
    
    private Buffer shortArrayToBuffer(short[] a) {
  	  ByteBuffer bb = ByteBuffer.allocateDirect(a.length * 2); //버퍼 선언 
  	  bb.order(ByteOrder.LITTLE_ENDIAN); //존재하는 비트들을 가장 낮은 자리 수부터 해석
  	  for (short i : a) //배열 a에서 들어가있는 요소만큼 반복해서 실행
  	     bb.putShort(i);
  	  bb.rewind(); // mark 되어있는 값이 있다면 초기화
  	  return bb; //변환해서 반환
  	 }
    
    private Buffer floatArrayToBuffer(float[] a) {
    	  ByteBuffer bb = ByteBuffer.allocateDirect(a.length * 4); 
    	  bb.order(ByteOrder.LITTLE_ENDIAN);
    	  for (float i : a)
    	     bb.putFloat(i);
    	  bb.rewind();
    	  return bb;
    	 }
    
    // Sets the texture coordinates of the video quad from the surface
    // texture transform and stores the frame's aspect ratio.
    void updateTextureCoords(int i, float currentFrameWidth,
        float currentFrameHeight, float[] mtx)
    {
      float u = 1.0f;
      float v = 1.0f;

        // 1: reflection on
        if (Renderer.getInstance().getVideoBackgroundConfig().getReflection() == 1)
            // x, y, x, y, x, y, x, y
        {
            // With reflection on, v is flipped: the top row takes v and the bottom row takes 0.
            baseTexCoords[0] = 0.0f;                baseTexCoords[1] = v;
            baseTexCoords[2] = u;                   baseTexCoords[3] = v;
            baseTexCoords[4] = u;                   baseTexCoords[5] = 0.0f;
            baseTexCoords[6] = 0.0f;                baseTexCoords[7] = 0.0f;
        }
        else
        {
            baseTexCoords[0] = 0.0f;                    baseTexCoords[1] = 0.0f;
            baseTexCoords[2] = u;                       baseTexCoords[3] = 0.0f;
            baseTexCoords[4] = u;                       baseTexCoords[5] = v;
            baseTexCoords[6] = 0.0f;                    baseTexCoords[7] = v;
        }

        // Height over width, used to scale the quad's y axis. A width of 0 gives Infinity, or NaN
        // if both are 0.
        aspectRatios[i] = currentFrameHeight / currentFrameWidth;
        
        // apply the transform matrix provided by getSurfaceTextureTransformMatrix()
        float[] vec;
        // Only the base coordinates feed the transform; the previous texCoords values passed as x
        // and y are ignored.
        vec = transformTexCoord(
            texCoords[0], texCoords[1],
            baseTexCoords[0], baseTexCoords[1], mtx);
        texCoords[0] = vec[0];
        texCoords[1] = vec[1];
        vec = transformTexCoord(
            texCoords[2], texCoords[3],
            baseTexCoords[2], baseTexCoords[3], mtx);
        texCoords[2] = vec[0];
        texCoords[3] = vec[1];
        vec = transformTexCoord(
            texCoords[4], texCoords[5],
            baseTexCoords[4], baseTexCoords[5], mtx);
        texCoords[4] = vec[0];
        texCoords[5] = vec[1];
        vec = transformTexCoord(
            texCoords[6], texCoords[7],
            baseTexCoords[6], baseTexCoords[7], mtx);
        texCoords[6] = vec[0];
        texCoords[7] = vec[1];
    }
    
    
    
   
    // Multiply the UV coordinates by the given transform
    float[] transformTexCoord(float x, float y, float u, float v,
        float[] matrix)
    {
        float[] vec = new float[2];
        // This applies the column-major 4x4 to (u, v, 0, 1). For example, with matrix[5] = -1 and
        // matrix[13] = 1, v = 0 maps to 1 and v = 1 maps to 0.
        vec[0] = matrix[0] * u + matrix[4] * v + matrix[12] * 1.f;
        vec[1] = matrix[1] * u + matrix[5] * v + matrix[13] * 1.f;
        return vec;
    }


    public void setOnCompletionListener(OnCompletionListener completionListener) {
    	this.completionListener = completionListener;
    }
    
    
    
    // Updates the state based on the MEDIA_STATE of the MediaPlayer. The end is reported, and the
    // video shown, only when a player's state changes to it, not on every frame after.
    void setMediaState(int i, int newState)
    {
        switch (newState)
        {
            case 0:
                if (completionListener != null && mediaStates[i] != MEDIA_STATE.REACHED_END) {
                	completionListener.onPlaybackEnd();
                }
                mediaStates[i] = MEDIA_STATE.REACHED_END;
                break;
            case 1:
                mediaStates[i] = MEDIA_STATE.PAUSED;
                break;
            case 2:
                mediaStates[i] = MEDIA_STATE.STOPPED;
                break;
            case 3:
                if (mediaStates[i] != MEDIA_STATE.PLAYING)
                    setShowVideo(true);
                mediaStates[i] = MEDIA_STATE.PLAYING;
                break;
            case 4:
                mediaStates[i] = MEDIA_STATE.READY;
                break;
            case 5:
                mediaStates[i] = MEDIA_STATE.NOT_READY;
                break;
            case 6:
                mediaStates[i] = MEDIA_STATE.ERROR;
                break;
            default:
                mediaStates[i] = MEDIA_STATE.NOT_READY;
                break;
        }
    }    
}
