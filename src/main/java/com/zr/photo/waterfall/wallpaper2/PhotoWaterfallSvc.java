package com.zr.photo.waterfall.wallpaper2;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.threed.jpct.Camera;
import com.threed.jpct.Config;
import com.threed.jpct.FrameBuffer;
import com.threed.jpct.GLSLShader;
import com.threed.jpct.IRenderHook;
import com.threed.jpct.Interact2D;
import com.threed.jpct.Light;
import com.threed.jpct.Loader;
import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.Texture;
import com.threed.jpct.TextureInfo;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;
import com.threed.jpct.util.MemoryHelper;
import com.threed.jpct.util.SkyBox;

import scene.graph.animation.core.AnimatedObject;
import scene.graph.animation.core.Keyframe;
import scene.graph.animation.core.ObjectGroup;
import scene.graph.animation.core.SceneGraph;
import scene.graph.animation.core.Track;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Photo Waterfall Live Wallpaper Service definition
 * 
 */
public class PhotoWaterfallSvc extends GLWallpaperService {
	@Override
	public Engine onCreateEngine() {
		return new WaterfallEngine();
	}

	/**
	 * A live wallpaper engine implementation
	 */
	public class WaterfallEngine extends GLEngine implements GLRenderer, SharedPreferences.OnSharedPreferenceChangeListener {
		
		// Sprite states
		private static final int STATE_INIT_SPRITE = 1;
		private static final int STATE_VISIBLE_SPRITE = 2;
		private static final int STATE_INVISIBLE_SPRITE = 3;
		private static final int STATE_FALLING_SPRITE = 4;
		private static final int STATE_DISCARD_SPRITE = 8;
		private static final int STATE_SELECTED_SPRITE = 5;
		private static final int STATE_PROJECTING_SPRITE = 6;
		private static final int STATE_PICKED_SPRITE = 7;

		// The current reference time for animation
		private long lastFrameTime;
		
		// The reference to a World object
		private World world;
		
		// Is the renderer currently reloading its resources?
		private boolean reloading;
		
		// The settings object
		private Settings settings;
		
		// Width and height of view
		private int viewWidth, viewHeight;	
		
		// Animation time
		private float time;
		
		// Our sprite objects
		private Sprite[] sprites;
		
		// The queue for sprite loading
		private ConcurrentLinkedQueue<Sprite> loadQueue;
		
		// The thread pool for the load queue
		private ExecutorService loadExecutor;
		
		// The frame buffer for manual rendering control
		private FrameBuffer frameBuffer;
		
		// The pseudo-random generator
		private Random random;
		
		// A lock for the loading thread
		private ReentrantLock spriteLock;
		
		// A lock for the rendering thread
		private ReentrantLock renderLock;
		
		// The time a sprite was last spawned or queued for loading
		private long lastSpawnTime;
		
		// The time of the current touch event
		private long lastTouchTime;
		
		// The point of a previous touch event, for determining direction/speed
		private PointF touchOrigin;
		
		// Which sprite was currently selected?
		private Sprite selectedSprite;
		
		// Aspect correction value;
		private float aspectOffset;

		// A GL shader for water rendering
		private GLSLShader waterShader;
		
		// Water intensity level
		private float intensity;
		
		// A 2D painter to convert images to the correct frame size
		private Paint bitmapPaint;
		
		// The array of butterflies
		private Butterfly[] butterflies;
		
		// Is the scene pending a refresh
		private boolean pendingRefresh = false;
		
		// Phase of the camera sway
		private float cameraSwayAngle;
		
		// The scene graph render system
		private SceneGraph scene;
		
		// The particle shader for the water-fall
		private GLSLShader overlayShader;
		
		// The current animation offset for the particles
		private float textureOffset;
		
		// A shader for the butterflies
		private GLSLShader butterflyShader;
		
		// The background sky box
		private SkyBox skyBox;
		
		// The runnable for background-loading the photos
		private Runnable loadTask = new Runnable() {
			@Override
			public void run() {			
				if (reloading) return;
				
				Sprite sprite = null;
				
				try { 
					// lock the sprites array			
					spriteLock.lock();
				
					// get the first element of the queue for processing (the queue is thread-safe)
					sprite = loadQueue.poll();
					
					// create the sprite object
					createSpriteObject(sprite);
					
					// maybe there are others objects in the queue, if so re-schedule
					if (loadQueue.size() > 0) {
						// The executor is single-threaded, so each task handles one queued sprite
						// and re-schedules itself while the queue is non-empty.
						loadExecutor.execute(loadTask);
					}				
				} catch (Exception ex) {
					// discard this object
					sprite.state = STATE_DISCARD_SPRITE;
				} catch (OutOfMemoryError err) {
					// On out-of-memory, the sprite lock is dropped before taking the render lock
					// so both are always acquired render-then-sprite, the same order reload and
					// onSurfaceChanged use; taking them the other way round could deadlock against
					// the render thread.
					sprite.state = STATE_DISCARD_SPRITE;
					// release all sprite objects while holding both locks
					spriteLock.unlock();
					renderLock.lock();
					spriteLock.lock();
					
					releaseSpriteObjects();
					
					spriteLock.unlock();
					renderLock.unlock();
					// Re-acquired so the finally block's unlock stays balanced with the lock taken
					// at the start of the task.
					spriteLock.lock();
				} finally {
					// If no object could be created, set the discard state
					if (sprite != null && sprite.plane == null) {
						sprite.state = STATE_DISCARD_SPRITE;
					}
					
					// unlock
					spriteLock.unlock();	
				}				
			}
		};
		
		/**
		 * A render hook to adjust the waterfall shader
		 */
		private IRenderHook waterRenderHook = new IRenderHook() {			
			@Override
			public void beforeRendering(int id) {
				// write uniforms for the water
				waterShader.setUniform("time", time);
				waterShader.setUniform("intensity", intensity);
			}
			
			@Override
			public void afterRendering(int id) {}

			@Override public void onDispose() {}
			@Override public void setCurrentObject3D(Object3D object3d) {}
			@Override public void setCurrentShader(GLSLShader glslshader) {}
			@Override public boolean repeatRendering() { return false; }
			@Override public void setTransparency(float transparency) {}
		};
		
		private class TextureOffsetHook implements IRenderHook {
			@Override
			public void beforeRendering(int id) {
				overlayShader.setUniform("textureOffset", textureOffset);
			}
			
			@Override
			public void afterRendering(int id) {}

			@Override public void onDispose() {}
			@Override public void setCurrentObject3D(Object3D object3d) {}
			@Override public void setCurrentShader(GLSLShader glslshader) {}
			@Override public boolean repeatRendering() { return false; }
			@Override public void setTransparency(float transparency) {}
		}
		
		/**
		 * Build the water track used for mist animation
		 * @param scale Scale of the animation
		 * @param offset Z-offset of the waterfall
		 * @return
		 */
		private Track buildWaterTrack(float scale, float offset) {
			Track t = new Track();

			final int end = (int)(scale*800);
			final int transp = end/4;

			Keyframe k = new Keyframe();
			k.type = 0;
			k.time = 0;
			k.values = new float[]{-1.12f,0.4f,offset};
			t.addPoint(k);

			k = new Keyframe();
			k.type = 3;
			k.time=end;
			k.values = new float[]{-1.12f,-0.01f,offset};
			t.addPoint(k);

			k = new Keyframe();
			k.type = 0;
			k.time = 0;
			k.values = new float[]{0,0,0,0};
			t.addValue(k);

			k = new Keyframe();
			k.type = 1;
			k.time = transp;
			k.values = new float[]{0,0,0,50};
			t.addValue(k);

			k = new Keyframe();
			k.type = 0;
			k.time = end - transp;
			k.values = new float[]{0,0,0,50};
			t.addValue(k);

			k = new Keyframe();
			k.type = 1;
			k.time = end;
			k.values = new float[]{0,0,0,0};
			t.addValue(k);
			
			return t;
		}
		
		/**
		 * Build the butterfly wings for animation
		 * @return
		 */
		private ObjectGroup buildButterflyAnimation() {
			Object3D group = Object3D.createDummyObj();
			
			float[] coord1 = new float[] {
					-0.2f,0.2f,0,
					0,0.2f,0,
					0,-0.2f,0,
					-0.2f,-0.2f,0
					};
			
			int[] tri1 = new int[] {
					0,1,2,
					0,2,3
			};
			
			float[] uv1 = new float[]{
					0, 1, 
					0.5f, 1f,
					0.5f, 0, 
					0, 0
			};
			
					
			float[] coord2 = new float[] {
					0,0.2f,0,
					0.2f,0.2f,0,
					0.2f,-0.2f,0,
					0,-0.2f,0
					};
					
			float[] uv2 = new float[]{
					0.5f, 1, 
					1f, 1,
					1, 0, 
					0.5f, 0
			};

			Object3D wing1 = new Object3D(coord1, uv1, tri1, 0);
			wing1.setCulling(false);
			wing1.setTexture("bf1");
			wing1.build();
			wing1.setRotationPivot(new SimpleVector(0,0,0));
			wing1.setTransparency(64);
			wing1.rotateY(-1.1f);
			
			Object3D wing2 = new Object3D(coord2, uv2, tri1, 0);
			wing2.setCulling(false);
			wing2.setTexture("bf1");
			wing2.build();
			wing2.setRotationPivot(new SimpleVector(0,0,0));
			wing2.setTransparency(64);
			wing2.rotateY(0.6f);
			
			AnimatedObject o1 = new AnimatedObject(wing1);
			AnimatedObject o2 = new AnimatedObject(wing2);

			Track t1 = new Track();
			Keyframe k1;			
			
			k1 = new Keyframe();
			k1.type = 0;
			k1.time = 0;
			k1.values = new float[]{0,0,1,0};
			t1.addKey(k1);
			
			k1 = new Keyframe();
			k1.type = 1;
			k1.time = 150;
			k1.values = new float[]{-1.1f,0,1,0};
			t1.addKey(k1);
			
			k1 = new Keyframe();
			k1.type = 1;
			k1.time = 300;
			k1.values = new float[]{0,0,1,0};
			t1.addKey(k1);
			
			
			o1.setTrack(t1);		
			o1.play(0, true);
			
			Track t2 = new Track();
			Keyframe k2;			

			k2 = new Keyframe();
			k2.type = 0;
			k2.time = 0;
			k2.values = new float[]{0,0,1,0};
			t2.addKey(k2);
			
			k2 = new Keyframe();
			k2.type = 1;
			k2.time = 150;
			k2.values = new float[]{1.1f,0,1,0};
			t2.addKey(k2);
			
			k2 = new Keyframe();
			k2.type = 1;
			k2.time = 300;
			k2.values = new float[]{0,0,1,0};
			t2.addKey(k2);
			
			o2.setTrack(t2);
			o2.play(0, true);
			
			group.addChild(wing1);
			group.addChild(wing2);

			ObjectGroup og = new ObjectGroup();
			scene.add(og);
			
			og.setRoot(group);
			og.addAnimation(o1);
			og.addAnimation(o2);
			og.setRotation(-1.1f, 1, 0, 0);
			og.setRotation(-1.1f, 0, 1, 0, false);
			
			return og;
		}
		
		/**
		 * Create the butterfly objects
		 */
		private void createButterflies() {
			String[] textures = new String[]{"bf1","bf2","bf3"};
			
			butterflies = new Butterfly[settings.butterflyCount];
			
			ObjectGroup wings = buildButterflyAnimation();
			
			for(int i = 0; i < butterflies.length; i++) {
				// Cycle through the three butterfly textures
				ObjectGroup clone = wings.copy();	
				
				for(AnimatedObject obj : clone.getObjects()) {
					obj.getObject().build();
					obj.getObject().setRotationPivot(new SimpleVector(0,0,0));
					obj.getObject().setLighting(Object3D.LIGHTING_NO_LIGHTS);
					obj.getObject().setShader(butterflyShader);
					obj.getObject().setTexture(textures[i % 3]);
				}
				
				clone.addTo(world);
				clone.play(0, true);
				clone.setTimeOffset(random.nextInt(300));

				scene.add(clone);

				butterflies[i] = new Butterfly(clone);
				butterflies[i].phase = random.nextFloat() * 17.2f;
				butterflies[i].speed = random.nextFloat() * 1.3f;		
			}		
		}
	
		/**
		 * Animate the butterflies in the scene
		 * @param delta
		 */
		private void animateButterflies(long delta) {
			float factor = 0.0003f;

			for(Butterfly butterfly : butterflies) {
				butterfly.phase += (delta * factor);
				float posX = (float) (Math.sin(butterfly.phase) * 2f);
				float posZ = (float) (Math.cos(butterfly.phase * butterfly.speed) * 3f - 4f);
				float posY = (float) (Math.cos(butterfly.phase * 0.7f) * 1.5f - 3f);

				butterfly.setOffset(posX, posY, posZ);
			}
		}
		
		private ImageSize loadPhotoTexture(String fileName, String name) throws IOException {
			Bitmap loaded = null, prepared = null, original = null;			
		
			ImageSize dim = new ImageSize();
			Texture texture;
			
			try {	
				// Reference comparison: pickRandomPhotoPath returns the literal "" when no image
				// is found or the query fails, and that same instance selects the failure image
				// here.
				if (fileName == "") {
					original = loadFailedBitmap();
				} else {
				
					BitmapFactory.Options op = new BitmapFactory.Options();			
					// Downsamples at decode time so large photos do not need full-resolution
					// memory before scaling to imageSize.
					setSampleSize(fileName, op, (int)settings.imageSize);
					
					loaded = BitmapFactory.decodeFile(fileName, op);
					
					// check the orientation of this image
					File file = new File(fileName);
					ExifInterface exif = new ExifInterface(file.getAbsolutePath());
					
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					
					Matrix m;
					
					switch(orientation) {
						// Unknown orientation values fall through to the normal case and use the
						// decoded bitmap as is.
						default:
						case ExifInterface.ORIENTATION_NORMAL:						
							// no change
							original = loaded;
							break;
							
						case ExifInterface.ORIENTATION_ROTATE_90:
							// rotate by 90 degrees
							m = new Matrix();
							m.postRotate(90);
							original = Bitmap.createBitmap(loaded, 0, 0, loaded.getWidth(), loaded.getHeight(), m, true);					
							loaded.recycle();
							break;
							
						case ExifInterface.ORIENTATION_ROTATE_180:
							// 180
							m = new Matrix();
							m.postRotate(180);
							original = Bitmap.createBitmap(loaded, 0, 0, loaded.getWidth(), loaded.getHeight(), m, true);					
							loaded.recycle();
							break;
							
						case ExifInterface.ORIENTATION_ROTATE_270:
							// rotate by 270 degrees
							m = new Matrix();
							m.postRotate(270);
							original = Bitmap.createBitmap(loaded, 0, 0, loaded.getWidth(), loaded.getHeight(), m, true);					
							loaded.recycle();
							break;
					}
				}
				
				if (!settings.borderEnabled) {
					prepared = Bitmap.createScaledBitmap(original, (int)settings.imageSize, (int)settings.imageSize, true);
				} else {
					// Border width is 4% of the target size, e.g. 20 px for a 512 px image.
					float borderWidth = settings.imageSize * 0.04f;
					RectF photoRect = null;		
					float aspectWidth, aspectHeight;
				
					// in case the image is landscape
					if (original.getWidth() > original.getHeight()) {
						aspectWidth = settings.imageSize;
						// Keeps the photo's aspect inside the square, e.g. 1024x768 at size 512
						// gives 512x384.
						aspectHeight = (settings.imageSize / original.getWidth()) * original.getHeight();
					} else {
						// portrait mode
						aspectWidth = (settings.imageSize / original.getHeight()) * original.getWidth();
						aspectHeight = settings.imageSize;
					}
					
					// The inset is scaled inversely to the drawn size so the border looks even
					// once the square texture is stretched back to the photo's aspect on a plane
					// of that ratio.
					float xOff = (borderWidth * settings.imageSize)/aspectWidth;
					float yOff = (borderWidth * settings.imageSize)/aspectHeight;
					photoRect = new RectF(xOff, yOff, settings.imageSize - xOff, settings.imageSize - yOff);
							
					// create a new settings.imageSize x settings.imageSize empty bitmap content
					prepared = Bitmap.createBitmap((int)settings.imageSize, (int)settings.imageSize, Bitmap.Config.ARGB_8888);
					
					// create a new canvas for drawing on the bitmap
					Canvas newCanvas = new Canvas(prepared);		
	
					// fill it with a white background
					newCanvas.drawColor(Color.WHITE);
	
					// copy the content of the original bitmap onto the new one
					newCanvas.drawBitmap(original, null, photoRect, bitmapPaint);
				}					
		
				// The source dimensions, not the square texture's, are returned so the sprite
				// plane keeps the photo's aspect ratio.
				dim.width = original.getWidth();
				dim.height = original.getHeight();
				
				texture = new Texture(prepared, true);			
				texture.keepPixelData(false);
			} finally {
				// the decoded bitmap is still pending if it never became the original
				if (original == null && loaded != null) {
					loaded.recycle();
				}
				
				if (original != null) {
					original.recycle();
				}
				
				if (prepared != null) {
					prepared.recycle();
				}
			}
			
			// Replacing a texture under the sprite's fixed name reuses one texture slot per sprite
			// instead of adding a new one per photo.
			TextureManager.getInstance().replaceTexture(name, texture);
			
			return dim;
		}	
		
		/**
		 * Set the sample size to correspond to that of the source photo (readout of a temporary load process)
		 * @param path
		 * @param options
		 * @param maxSize
		 */
		private void setSampleSize(String path, BitmapFactory.Options options, int maxSize) {
		    options.inJustDecodeBounds = true;
		    BitmapFactory.decodeFile(path, options);
		    options.inJustDecodeBounds = false;
		    int inSampleSize = 1;

		    // The sample is based on the shorter side, so the longer side may stay above maxSize;
		    // e.g. 4000x3000 with maxSize 512 gives round(3000/512) = 6.
		    if (options.outHeight > maxSize || options.outWidth > maxSize) {
		        if (options.outWidth > options.outHeight) {
		            inSampleSize = Math.round((float)options.outHeight / maxSize);
		        } else {
		        	inSampleSize = Math.round((float)options.outWidth / maxSize);
		        }     
		    }
		    options.inSampleSize = inSampleSize;		
		}
				
		/**
		 * Load a photo for texturing a sprite
		 * @return
		 */
		private String pickRandomPhotoPath() {
			String[] projection = {MediaStore.Images.Media.DATA};
						
			try {
				String where = "";
				String[] whereArgs = null;
							
				if (!settings.allFolders) {				
					where = "_data like(?)";
					whereArgs = new String[] {
							settings.folders.get(random.nextInt(settings.folders.size())) + "%"
					};
				}
				
				Cursor query = 
						getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
							projection, 
							where, 
							whereArgs, 
							null);
							
				if (query.getCount() == 0) {
					query.close();
					return "";
				}
				
				// A random row gives a uniformly random image among those matched.
				query.moveToPosition(random.nextInt(query.getCount()));
				
				int columnIndex = query.getColumnIndex(projection[0]);
				String path = query.getString(columnIndex);
	
				query.close();
	
				return path;
			} catch (Exception ex) {
				ex.printStackTrace();
				return "";
			}
		}
		
		/**
		 * Pre-load the Raw bitmap
		 * @param resId
		 * @return
		 */
		private Bitmap decodeRawBitmap(int resId) {
			InputStream s = getApplicationContext().getResources().openRawResource(resId);
			Bitmap bmp = null;		
			
			try {
				bmp = BitmapFactory.decodeStream(s);
			} catch (Exception ex) {
			} finally {
				try {
					s.close();
				} catch (Exception ex) {
				}
			}
			
			return bmp;
		}
		
		/**
		 * Load the 'load failed' message in case of problems
		 * @return
		 */
		private Bitmap loadFailedBitmap() {
			// special case! Load a raw image in case of failure
			InputStream s = getApplicationContext().getResources().openRawResource(R.raw.failed);
			Bitmap failedImage = null;

			try {
				failedImage = BitmapFactory.decodeStream(s);
				s.close();		
			} catch (Exception ex) {
			}

			return failedImage;		
		}
		
		/**
		 * Create a new sprite by picking a random image and adding a 3D object preset
		 * @param s
		 */
		private void createSpriteObject(Sprite s) {
			if (s == null) return;
			
			try {
				ImageSize size = loadPhotoTexture(pickRandomPhotoPath(), s.textureName);
				
				if (size == null) return;
				
				float scale;
				
				if (size.width > size.height) {
					// Scales the longer side to the preset size, e.g. preset 2 and a 1024x768
					// photo give a 2 x 1.5 plane.
					scale = PresetTable.scales[settings.scaleIndex] / size.width;
				} else {
					scale = PresetTable.scales[settings.scaleIndex] / size.height;
				}
				
				s.plane = PlaneFactory.createPlane(size.width * scale, size.height * scale, 0);	
				s.plane.setTexture(s.textureName);		
				// The plane starts tilted by 90 degrees; tiltAngle records this so the selection
				// animation can rotate it back.
				s.plane.rotateX((float) (Math.PI/2));
				s.tiltAngle = (float) (Math.PI/2);
				s.plane.setCulling(false);		
				s.plane.setTransparency(0);
				s.plane.setTransparencyMode(Object3D.TRANSPARENCY_MODE_DEFAULT);							
				s.plane.setCollisionMode(Object3D.COLLISION_CHECK_OTHERS);			
				s.plane.build();				
				s.elapsed = 0;
				s.state = STATE_INIT_SPRITE;			
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		/**
		 * Release all the 3D sprite objects and replace them with a dummy object
		 */
		private void releaseSpriteObjects() {
			spriteLock.lock();
						
			for(Sprite s : sprites) {
				// remove the old object
				try {
					if (s.plane != null) {
						world.removeObject(s.plane);
						s.plane.clearObject();
						s.plane = null;
					}
				} catch (Exception ex) {
				} finally {			
					// replace the old object
					if (s.plane != null) {
						s.plane.clearObject();
						s.plane = null;
					}					
					s.plane = Object3D.createDummyObj();
					s.state = STATE_DISCARD_SPRITE;
					s.driftX = 0.001f - (random.nextFloat() * 0.001f * 0.5f);
					s.spinSpeed = 0.001f - (random.nextFloat() * 0.002f);
					s.fallSpeed = 0.001f;
				}
			}

			frameBuffer.freeMemory();
			
			MemoryHelper.compact();
			System.gc();

			spriteLock.unlock();
		}
						
		/**
		 * Create a new shader from the resources
		 * @param vertexId The resource identifier for the vertex shader source code
		 * @param fragmentId The resource identifier for the fragment shader source code
		 * @return
		 */
	    private GLSLShader loadShader(int vertexId, int fragmentId) {
	    	InputStream vertIs = getApplicationContext().getResources().openRawResource(vertexId);
			String vertex = Loader.loadTextFile(vertIs);
			    
			InputStream fragIs = getApplicationContext().getResources().openRawResource(fragmentId);
			String fragment = Loader.loadTextFile(fragIs);		
			
			GLSLShader sh = new GLSLShader(vertex, fragment);		
	
			try {
				vertIs.close();
				fragIs.close();
			} catch(Exception ex) { }
	
			return sh;
	    }
				
		/**
		 * Set all the options
		 */
		private void loadPreferences() {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			this.settings.allFolders = settings.getBoolean(getString(R.string.ALL_FOLDERS_PREFS), true);
			
			if (!this.settings.allFolders) {
				SharedPreferences selectedFolders = getSharedPreferences(getString(R.string.SELECTED_FOLDERS_PREFS), MODE_PRIVATE);
				
				this.settings.folders = PrefsReader.readList(selectedFolders, "k");
			}
			
			this.settings.borderEnabled = settings.getBoolean(getString(R.string.ENABLE_BORDER_PREFS), true);	
			
			// The stored preference is an index into the quality table, not a pixel size.
			this.settings.imageSize = PresetTable.qualities[settings.getInt(getString(R.string.IMAGE_QUALITY_PREFS), 0)];
			// The stored value is one less than the sprite count, so the default of 1 yields two
			// sprites.
			this.settings.spriteCount = settings.getInt(getString(R.string.NUMBER_PICTURES_PREFS), 1) + 1;		
			this.settings.butterflyCount = PresetTable.butterflyCounts[settings.getInt(getString(R.string.NUMBER_BUTTERFLIES_PREFS), 1)];
		}
		
		/**
		 * Initialize all the bitmap resources
		 */
		private void loadTextures() {
			TextureManager tm = TextureManager.getInstance();
			
			// Textures survive a reload through the TextureManager singleton; if "forest" is
			// present, the set is taken as already loaded.
			if (tm.containsTexture("forest")) return;
			
		    Bitmap bmp = null;
		    
		    final int[] resources = new int[] {
		    	R.raw.forest_tx,
		    	R.raw.moss_tx,
		    	R.raw.water_tx,
		    	R.raw.sky_tx,
		    	R.raw.waterfall_particle_tx,
		    	R.raw.waterplant_tx,
		    	R.raw.bf1_tx,
		    	R.raw.bf2_tx,
		    	R.raw.bf3_tx
		    };
		    
		    final String[] names = new String[] {
		    	"forest",
		    	"moss",
		    	"water",
		    	"sky",
		    	"waterfall_particle",
		    	"waterplant",
		    	"bf1",
		    	"bf2",
		    	"bf3",
		    };
		    
		    for(int i = 0; i < resources.length; i++) {
		    	bmp = decodeRawBitmap(resources[i]);
		    	
		    	Texture t = null;
		    	
		    	// Only the particle and butterfly textures are created with the alpha flag set, as
		    	// they need transparency; the scene textures are opaque.
		    	if (resources[i] != R.raw.waterfall_particle_tx &&
			    	resources[i] != R.raw.bf1_tx && 
			    	resources[i] != R.raw.bf2_tx &&
			    	resources[i] != R.raw.bf3_tx) {
		    		t = new Texture(bmp, false);
		    	} else {
		    		t = new Texture(bmp, true);
		    	}

		    		    	
		    	tm.addTexture(names[i], t);
		    }
		}
		
		/**
		 * Initialize the sprites and mark them as pending for initialization
		 */
		private void initSprites() {				
			sprites = new Sprite[settings.spriteCount];

			for(int i = 0; i < sprites.length; i++) {
				sprites[i] = new Sprite();			
				sprites[i].textureName = "tex" + Integer.toString(i);
				sprites[i].fallSpeed = 0.001f;
				sprites[i].driftX = 0.001f - (random.nextFloat() * 0.001f * 0.5f);
				sprites[i].spinSpeed = 0.001f - (random.nextFloat() * 0.002f);
				sprites[i].state = STATE_DISCARD_SPRITE;
				// A tiny per-sprite y offset keeps overlapping sprites from sharing a plane and
				// z-fighting.
				sprites[i].yOffset = i * 0.0001f;
				
				if (!TextureManager.getInstance().containsTexture(sprites[i].textureName)) {
					// Creates a placeholder texture so the name exists before the loader replaces
					// it with a photo.
					TextureManager.getInstance().addTexture(sprites[i].textureName);
				}
			}			
		}
		
		/**
		 * Reload all resources
		 */
		private void reloadResources() {
			time = 0;
			
			// clear the load queue
			loadQueue.clear();
			
			// clear the scene
			scene.clear();
			
			// release old butterfly objects
			if (butterflies != null) {
				for(Butterfly b : butterflies) {
					b.getGroup().release();
				}	
			}
			
			// create the shaders
		    butterflyShader = loadShader(R.raw.simple_vp, R.raw.simple_fp);

			// disable mipmapping by default
			Texture.defaultToMipmapping(false);
		
			TextureManager.getInstance().flush();		
			loadTextures();
			
			// delay the spawn timer depending on the number of sprites
			settings.spawnDelay = 13000 / settings.spriteCount;
			
			// create the sky box
			skyBox = new SkyBox("sky", "sky", "sky", "sky", "sky", "sky", 100f);			
			
			// create the main setup from a 3DS file (including texture mapping information)
			InputStream source = getApplicationContext().getResources().openRawResource(R.raw.waterfall2);
			
			Object3D[] waterfall = Loader.load3DS(source, 0.08f);
			
			try {
				source.close();
			} catch(Exception ex) { }
			
			Object3D collection = Object3D.createDummyObj();

			for(Object3D o : waterfall) {
				o.build();
				o.setTransparency(-1);
				o.setLighting(Object3D.LIGHTING_ALL_ENABLED);
				collection.addChild(o);
				world.addObject(o);
			}
			
			int wpId = TextureManager.getInstance().getTextureID("waterplant");
			int wId = TextureManager.getInstance().getTextureID("water");
			
			TextureInfo ti = new TextureInfo(wpId);
			ti.add(wId, 4);
			
			// Waterfall part 0 is the water surface: plant texture blended with the water layer,
			// animated by the water shader through the render hook.
			waterfall[0].setTexture(ti);
									
			// create the animated water effect using the water shader
			waterShader = loadShader(R.raw.water_vp, R.raw.water_fp);
			
			// add the shader to the faces
			waterfall[0].setShader(waterShader);
			
			// add a render hook to inform the shader of the current time value
			waterfall[0].setRenderHook(waterRenderHook);
			
			// setup textures
			waterfall[1].setTexture("forest");	
			waterfall[2].setTexture("moss");	
			waterfall[3].setTexture("forest");				
			waterfall[4].setTexture("forest");
			waterfall[5].setTexture("water");			
			waterfall[5].setTransparencyMode(Object3D.TRANSPARENCY_MODE_DEFAULT);
			// Sets a global jPCT transparency multiplier that affects every transparent object,
			// not only this layer.
			Config.glTransparencyMul = 0.015f;			
			waterfall[5].setTransparency(36);
			
			// add the particle filter shader
			overlayShader = loadShader(R.raw.animated_texture_vp, R.raw.animated_texture_fp);
			waterfall[5].setShader(overlayShader);
			waterfall[5].setRenderHook(new TextureOffsetHook());
			
			// rotate model around the y/z plane
			collection.rotateX((float) (-Math.PI/2));
			
			// setup and create the 'mist' animation structure
			createMistLayers();
			
			// init sprite structure
			initSprites();
			
			// init butterflies
			createButterflies();
		}

		/**
		 * Create the waterfall mist layers
		 */
		private void createMistLayers() {
			// ===================
			// Particle generation
			// ===================		
			Object3D plane = PlaneFactory.createPlane(1.92f, 0.48f, TextureManager.getInstance().getTextureID("forest"));
			plane.translate(-1.1999999f, -0.05f, 1.1f);

			plane.setTexture("waterfall_particle");
			plane.setTransparencyMode(Object3D.TRANSPARENCY_MODE_ADD);
			
			AnimatedObject ao = new AnimatedObject(plane);
			ao.setTrack(buildWaterTrack(1, 1.1f));
			ao.play(0, true);
			ao.setFixed(true);
			world.addObject(plane);			
			scene.add(ao);
			
			AnimatedObject ao2 = new AnimatedObject(plane.cloneObject());
			ao2.setTrack(buildWaterTrack(0.8f, 1.05f));
			ao2.play(0, true);
			ao2.setFixed(true);
			scene.add(ao2);
			ao2.addTo(world);
			
			AnimatedObject ao3 = new AnimatedObject(plane.cloneObject());
			ao3.setTrack(buildWaterTrack(0.7f, 1.13f));
			ao3.play(0, true);
			ao3.setFixed(true);
			scene.add(ao3);
			ao3.addTo(world);
			
			AnimatedObject ao4 = new AnimatedObject(plane.cloneObject());
			ao4.setTrack(buildWaterTrack(0.65f, 1.13f));
			ao4.play(0, true);
			ao4.setFixed(true);
			scene.add(ao4);
			ao4.addTo(world);
		}

		/**
		 * Reload the scene in response to user settings changes
		 */
		private void reload() {
			reloading = true;
			renderLock.lock();
			spriteLock.lock();
			
			loadPreferences();
			
			// The aspect correction is twice the width-to-height ratio, e.g. 1.2 for 720x1200 and
			// about 3.56 for 1920x1080; it pulls the camera back on wider views.
			aspectOffset = ((float)viewWidth / viewHeight) * 2;

			setupCamera();
			
			reloadResources();		
			reloading = false;	
			
			lastFrameTime = SystemClock.uptimeMillis();
			
			renderLock.unlock();
			spriteLock.unlock();
		}
		
		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			if (reloading) return;
			
			synchronized (TextureManager.getInstance()) {
				// Set before taking the locks so the draw and touch paths, which check this flag,
				// stop touching the world while the frame buffer is replaced.
				reloading = true;	
				renderLock.lock();
				spriteLock.lock();
				
				if (frameBuffer != null) {
					frameBuffer.dispose();
				}
						
				frameBuffer = new FrameBuffer(width, height);
				viewWidth = width;
				viewHeight = height;
				
				// reload takes both locks again; this works because they are reentrant and already
				// held by this thread, and it clears reloading itself.
				reload();

				lastFrameTime = SystemClock.uptimeMillis();	

				renderLock.unlock();
				spriteLock.unlock();
			}
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {			
		}

		/**
		 * Is the scene still visible to the user?<br>
		 * <br>
		 * Switches the frame rate depending on the visibility. When the scene becomes visible,
		 * the pending reload flag is checked and, if appropriate, the scene is rebuilt.
		 */
		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible) {
				setFrameRate(1);	
				
				if (pendingRefresh) {
					pendingRefresh = false;
										
					// Same deferred reload as onSharedPreferenceChanged, run off the calling
					// thread because it blocks on both locks.
					new Thread(new Runnable(){
						@Override
						public void run() {
							reload();
						}										
						}).start();
				}				
			} else {
				setFrameRate(0);
			}
		}

		/**
		 * Perform a time-based update/uniform animation step
		 * @param interval
		 */
		private void update(long interval) {
			scene.update((int) interval);
			
			// particle offset of water
			textureOffset -= 0.0005f * interval;
			
			// Wrapping keeps the offset in (-1, 0] so float precision does not degrade over long
			// runs.
			if (textureOffset < -1f) {
				textureOffset += 1f;
			}
			
			// time as period of the water sub-second movements
			time += 0.00025f * interval;
			
			// Wraps shader time every 12 units, i.e. every 48 seconds at 0.00025 per millisecond.
			if (time > 12f) {
				time = time - 12f;
			}	
			
			// ====================
			// simulate camera sway
			// ====================
			cameraSwayAngle += 0.00014f * interval;
			
			if (cameraSwayAngle > (float) (Math.PI*2)) {
				cameraSwayAngle -= (float) (Math.PI*2);
			}
			
			float offset = (float) Math.sin(cameraSwayAngle);
			
			float dz = -11f - offset * 3f;
			
			world.getCamera().setPosition(0, -5f, dz - aspectOffset);
			
			updateSprites(interval);			
		
			if (intensity > 0) {
				intensity -= (interval * 0.0002f);

				if (intensity < 0){
					intensity = 0;
				}
			}				
			
			animateButterflies(interval);
		}
	
		/**
		 * Update the state of all sprites and perform scripted animations
		 * @param interval
		 */
		private void updateSprites(long interval) {
			// show the next sprite			
			Camera cam = world.getCamera();
			
			for(Sprite s : sprites) {
				switch (s.state) {							
					case STATE_INIT_SPRITE:	
						// A sprite queued by the discard case has no plane until its photo is loaded.
						if (s.plane == null) break;
						
						// All sprites share one spawn timer, so at most one sprite becomes visible
						// per spawnDelay.
						if (SystemClock.uptimeMillis() - lastSpawnTime < settings.spawnDelay) {
							break; // the spawn delay has not passed yet, so skip this sprite for now
						}
						
						s.plane.setTransparency(0);
						s.elapsed = 0;
						s.phase = random.nextFloat() * (float)Math.PI;					
						s.state = STATE_VISIBLE_SPRITE;
						
						// make sure the sprite is at the correct place							
						s.plane.clearTranslation();
						s.position.set((float)Math.sin(s.phase) * 1.5f, s.yOffset, 1.5f);							
						s.plane.translate((float)Math.sin(s.phase) * 1.5f, s.yOffset, 1.5f);					
						
						// add the sprite to the scene
						world.addObject(s.plane);
						
						// update last spawn time
						lastSpawnTime = SystemClock.uptimeMillis();
						break;
					
					case STATE_VISIBLE_SPRITE:
						s.elapsed += interval;					
						
						// increase the transparency of the sprite (fade-in)
						if (s.elapsed > PresetTable.fadeTime) {
							s.plane.setTransparency(-1);
							s.state = STATE_FALLING_SPRITE;
							s.elapsed = 0;
							
							break;
						}
						
						// fadeStep maps the elapsed fade-in time to a growing transparency value
						// until fadeTime passes.
						s.plane.setTransparency((int)(s.elapsed * PresetTable.fadeStep));
						break;
					
					case STATE_FALLING_SPRITE:
						// move the sprite slowly towards the ground
						s.elapsed += interval;
						s.position.z -= (s.fallSpeed * interval);
						s.position.x += (s.driftX * interval);

						// Drift flips when the sprite passes minX or maxX, so it sways between
						// those bounds.
						if (s.driftX > 0) {
							if (s.position.x > settings.maxX) {
								s.driftX = -s.driftX;
							}
						} else {
							if (s.position.x < settings.minX) {
								s.driftX = -s.driftX;
							}
						}
						
						// re-position the object
						s.plane.clearTranslation();
						s.plane.translate(s.position);					
						
						// rotate the sprite to create a 'fluttering effect'
						s.plane.rotateY(s.spinSpeed * interval);
						
						// once the sprite has fallen out of view, recycle it
						if (s.position.z < -14f) {
							recycleSprite(s);
						}				
						break;
					
					case STATE_PICKED_SPRITE:
						// nothing to do here, all is up to the touch/touch event							
						break;			
					
					case STATE_SELECTED_SPRITE:
						s.elapsed += interval;
						// The flight to the camera takes 2500 ms; transform_t runs from 0 to 1
						// over that time.
						float transform_t = s.elapsed / 2500f;
						
						// finished moving?
						if (transform_t > 1f) {
							// now it is projecting
							s.elapsed = 0;
							s.state = STATE_PROJECTING_SPRITE;
							break;
						}
					
						SimpleVector destination = cam.getPosition();
						// The destination sits in front of the camera, with offsets that grow with
						// aspectOffset; the projecting and invisible states use the same point.
						destination.z += (1f + aspectOffset);
						destination.y += (0.8f + aspectOffset * 0.2f);
	
						SimpleVector moveAxis = destination.calcSub(s.flightStart);

						// a value between 0 and 1 - the time after passing the actual (floating) sprite
						moveAxis.x *= transform_t;
						moveAxis.y *= transform_t;
						moveAxis.z *= transform_t;

						s.position.set(s.flightStart);
						s.position.add(moveAxis);
	
						s.plane.clearTranslation();
						s.plane.translate(s.position);  					
					
						// rotate the object so that it seems to be in a fluttering movement during transition
						s.plane.clearRotation();
					
						// rotate to match the original angle
						if (s.tiltAngle > 0.3f) {
							// Reduces the tilt by about 0.785 radians per second until it reaches
							// 0.3 radians.
							s.tiltAngle -= interval * 0.0007853982f; // PI / 4000 per millisecond
						} else {
							s.tiltAngle = 0.3f;
						}

						s.plane.rotateX(s.tiltAngle);
						break;
					
					case STATE_PROJECTING_SPRITE:
						// for simplicity, move the photo to the new position without any transform
						destination = cam.getPosition();
						destination.z += (1f + aspectOffset);
						destination.y += (0.8f + aspectOffset * 0.2f);
						s.position.set(destination);
					
						s.plane.clearTranslation();
						s.plane.translate(s.position);
					
						s.elapsed+=interval;
						
						if (s.elapsed > 1000) {
							// start fading the photo out
							s.elapsed = 0;
							s.state = STATE_INVISIBLE_SPRITE;
						}
						break;
					
					case STATE_INVISIBLE_SPRITE:
						destination = cam.getPosition();
						destination.z += (1f + aspectOffset);
						destination.y += (0.8f + aspectOffset * 0.2f);
						s.position.set(destination);
					
						s.plane.clearTranslation();
						s.plane.translate(s.position);
					
						s.elapsed += interval;
						
						if (s.elapsed > 1000) {
							// recycle!
							s.elapsed = 0;
							recycleSprite(s);
						} else {
							// linear fade-out of alpha factor
							int alpha = (int)((1000 - s.elapsed) * 0.063f);
							if (alpha < 0) alpha = 0;
							s.plane.setTransparency(alpha);
						}					
						break;
					
					case STATE_DISCARD_SPRITE:
						if (SystemClock.uptimeMillis() - lastSpawnTime < settings.spawnDelay) {
							break; // the spawn delay has not passed yet, so skip this sprite for now
						}					
						
						// queue the sprite for loading a new photo
						s.state = STATE_INIT_SPRITE;
						s.driftX = 0.001f;
						s.fallSpeed = 0.001f;
						
						loadQueue.add(s);
						
						loadExecutor.execute(loadTask);
						
						lastSpawnTime = SystemClock.uptimeMillis();
						break;
				}
			}
		}
		
		/**
		 * Remove a sprite's object from the scene and queue the sprite for loading a new photo
		 * @param s
		 */
		private void recycleSprite(Sprite s) {
			// Caller must ensure plane is non-null; it is detached and dropped here and rebuilt by
			// the load task.
			world.removeObject(s.plane);
			s.plane.clearObject();
			s.plane = null;
			s.state = STATE_DISCARD_SPRITE;
			s.driftX = 0.001f - (random.nextFloat() * 0.001f * 0.5f);
			s.spinSpeed = 0.001f - (random.nextFloat() * 0.002f);
			s.fallSpeed = 0.001f;					
			
			loadQueue.add(s);
			
			loadExecutor.execute(loadTask);	
		}		
		
		@Override
		public void onDrawFrame(GL10 gl) {
			long interval = SystemClock.uptimeMillis() - lastFrameTime;
			
			// Frames closer than 10 ms apart are skipped, and no frame is drawn while resources
			// are being rebuilt.
			if (interval < 10 || reloading) return;
		
			// Clamping the step to 400 ms keeps animations from jumping after a pause, e.g. when
			// the wallpaper becomes visible again.
			if (interval > 400) interval = 400;
			lastFrameTime = SystemClock.uptimeMillis();		

			renderLock.lock();
			
			update(interval);
			
			try {
				frameBuffer.clear();
				skyBox.render(world, frameBuffer);
				world.renderScene(frameBuffer);
				world.draw(frameBuffer);
			} catch (OutOfMemoryError er) {
				// On out-of-memory every sprite plane is dropped and replaced by a dummy in the
				// discard state, so all photos reload gradually afterwards.
				releaseSpriteObjects();
			}
			
			frameBuffer.display();
			
			renderLock.unlock();
		}
						
		/**
		 * Setup the scene camera and light source
		 */
		private void setupCamera() {
			world.removeAll();

			// initialize the lights
			SimpleVector sv = new SimpleVector();		
			Light l1 = new Light(world);
			sv.z = -15;
			sv.y = -10;		
			l1.setPosition(sv);
			world.setAmbientLight(100, 100, 100);	
	
			// position and initalize the camera
			Camera cam = world.getCamera();
			
			cam.setPosition(0, -5f, -14f);
			cam.lookAt(new SimpleVector(0, 1f - aspectOffset * 0.2f, 1f));		
	
			cam.setFOVLimits(0.20f, 2f);
			cam.setFOV(1.1f);					
		}
		
		/**
		 * Check for OpenGL ES 2 support
		 * @return
		 */
		private boolean supportsGles2() {
		    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		    ConfigurationInfo info = am.getDeviceConfigurationInfo();
		    // 0x20000 encodes OpenGL ES version 2.0 (major version in the upper 16 bits).
		    return (info.reqGlEsVersion >= 0x20000);
		}
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			
			if (!supportsGles2()) {
				Toast.makeText(getApplicationContext(), "Unfortunately your device doesn't support OpenGL ES 2.0", Toast.LENGTH_LONG).show();
				return;
			}
			
			// set color encoding to 5-6-5 and enable 16bit z buffering
			setEGLConfigChooser(5, 6, 5, 0, 16, 0);

			// Fair locks hand the lock to the longest waiter, so the loader and the renderer take
			// turns.
			renderLock = new ReentrantLock(true);
			spriteLock = new ReentrantLock(true);
			world = new World();		
			random = new Random(SystemClock.elapsedRealtime());
			scene = new SceneGraph();					
			settings = new Settings();			
			loadQueue = new ConcurrentLinkedQueue<Sprite>();
			loadExecutor = Executors.newSingleThreadExecutor();		
			touchOrigin = new PointF();
			bitmapPaint = new Paint();
			bitmapPaint.setFilterBitmap(true);	
			
			loadPreferences();				

			try {
				setRenderer(this);
			} catch (RuntimeException ex) {
				Toast.makeText(getApplicationContext(), "Unfortunately your device doesn't support OpenGL ES 2.0", Toast.LENGTH_LONG).show();
				return;
			}
			
			// taps and swipes reach onTouchEvent only when touch events are enabled
			setTouchEventsEnabled(true);
			
			SharedPreferences swapPrefs = getApplicationContext().getSharedPreferences(getString(R.string.SIGNALING_PREFS_NAME), MODE_PRIVATE);		
			swapPrefs.registerOnSharedPreferenceChangeListener(this);			
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// The key is compared by reference, so only a key that is the very same String
			// instance as the literal matches.
			if (key != "SET") return;
			
			if (reloading) return;
			
			// Changes made while hidden are deferred until onVisibilityChanged reports the
			// wallpaper visible again.
			if (!isVisible()) {
				pendingRefresh = true;
				return;
			}
			
			// The reload runs on its own thread because it blocks on both locks and rebuilds all
			// textures and geometry.
			new Thread(new Runnable(){
				public void run() {
					reload();
				}										
				}).start();
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// do not evaluate any touch results when reloading
			if (reloading) return;		
			
			float len;
			
			switch(event.getAction()) {
				// On a touch down
				case MotionEvent.ACTION_DOWN:
					// save the new touch origin
					touchOrigin.x = event.getX();
					touchOrigin.y = event.getY();
					
					// check which photo was touched and make it 'selected'
					Sprite s = spriteAt(event);
					if (s != null) {
						selectedSprite = s;
						s.state = STATE_PICKED_SPRITE;
					}
						
					// every touch also raises the water intensity
					if (intensity < 0.5f) {
						intensity = 1f;	
					} else if (intensity < 1f) {
						intensity = 1.5f;
					} else if (intensity < 1.5f) {
						intensity = 2f;
					}
					break;

				// On touch up
				case MotionEvent.ACTION_UP:
					s = spriteAt(event);	
					
					// check whether the selected sprite was tapped
					if (selectedSprite != null && s != null && s == selectedSprite) {
						// yes it was - it will be animated, then hidden and recycled
						s.state = STATE_SELECTED_SPRITE;
					} else {
						// no, the sprite was swiped: a swipe long enough flings the sprite
						// into the swipe direction, then the sprite keeps falling

						float dx = touchOrigin.x - event.getX();
						float dy = touchOrigin.y - event.getY();
						len = (float) Math.sqrt((dx*dx)+(dy*dy));

						// Swipe length is measured as a fraction of the longer screen side; more
						// than 5% counts as a fling.
						float sensitivity = (viewWidth > viewHeight) ? viewWidth  : viewHeight;
						float power = len/sensitivity;

						// A swipe that did not start on a sprite has nothing to fling.
						if (selectedSprite == null) return;
							
						if (power > 0.05f) {
							dx /= len;
							dx *= 3;
							
							// The fling sets horizontal drift from the swipe direction plus a base
							// in the same sign, and fall speed from the vertical component.
							selectedSprite.driftX = (0.001f * dx) + (0.001f * Math.signum(dx));
							dy /= len;
							dy *= 5;
							selectedSprite.fallSpeed = (0.001f * Math.abs(dy)) + 0.001f;				
						}
							
						selectedSprite.state = STATE_FALLING_SPRITE;
					}
						
					selectedSprite = null;
					break;
					
				// any other action refreshes the touch origin at most every 100 ms
				default:
					// Move events update the origin at most every 100 ms, so the release measures
					// roughly the last 100 ms of motion.
					if (event.getEventTime() - lastTouchTime > 100) {
						lastTouchTime = event.getEventTime();
						touchOrigin.x = event.getX();
						touchOrigin.y = event.getY();
					}
					
					break;
			}
		}
		
		/**
		 * Search for a sprite based on the supplied screen coordinates
		 * @param event
		 * @return Value of the sprite object or null, if no photo was selected
		 */
		private Sprite spriteAt(MotionEvent event) {
			// Picking reads the world and frame buffer, which the render thread changes while
			// holding this lock.
			renderLock.lock();
			
			Camera cam = world.getCamera();
			SimpleVector sv = Interact2D.reproject2D3DWS(cam, frameBuffer, (int) event.getX(), (int) event.getY()).normalize();
	
			Object[] res = world.calcMinDistanceAndObject3D(cam.getPosition(), sv, 500);
			
			renderLock.unlock();
			
			if (res != null) {
				Object3D best = (Object3D) res[1];
					
				Sprite selectedSprite = null;
					
				for(Sprite s : sprites) {
					if (s.plane == best) {
						selectedSprite = s;
						break;
					}
				}
					
				if (selectedSprite == null) return null;
					
				// Only falling or already-picked sprites can be selected; flightStart stores the start
				// point of the flight to the camera.
				if (
					selectedSprite.state == STATE_FALLING_SPRITE ||
					selectedSprite.state == STATE_PICKED_SPRITE) {
					selectedSprite.elapsed = 0;
					selectedSprite.flightStart.set(selectedSprite.position);
				} else {
					return null;
				}
					
				return selectedSprite;
			}
			
			return null;
		}		
	}
}
