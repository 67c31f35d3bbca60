/*
 * Static helpers for Android media and OpenGL ES work: checking MediaCodecList for a decoder or
 * encoder of a MIME type, creating a SurfaceTexture that is not bound to a texture, deleting
 * textures, reading the framebuffer into a Bitmap, and setting default GL state. Other helpers
 * round sizes up to a multiple, read the display rotation and size, measure text, sleep, and draw
 * into a new Bitmap through a caller-supplied QBDrawer. The GLES20 helpers act on the calling
 * thread's current GL context.
 */
package com.tencent.mtt.qbgl.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.opengl.GLES20;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

public class QBUtils
{

	/**
	 * 检测是否支持解码
	 */
	public static boolean checkDecoder(String mime)
	{
		boolean ret = false;

		int numCodecs = MediaCodecList.getCodecCount();
		// The outer loop stops once a match sets ret, and an empty codec list returns false. A
		// null mime throws NullPointerException.
		for (int i = 0; i < numCodecs && !ret; i++)
		{
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (codecInfo.isEncoder())
				continue;
			String[] types = codecInfo.getSupportedTypes();
			for (int j = 0; j < types.length; j++)
			{
				// MIME types are compared without regard to case.
				if( mime.equalsIgnoreCase(types[j]) ) {
					ret = true;
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * 检测是否支持编码
	 */
	public static boolean checkEncoder(String mime)
	{
		boolean ret = false;

		int numCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numCodecs && !ret; i++)
		{
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			// Same scan as checkDecoder, but only encoders are checked.
			if (!codecInfo.isEncoder())
				continue;
			String[] types = codecInfo.getSupportedTypes();
			for (int j = 0; j < types.length; j++)
			{
				if( mime.equalsIgnoreCase(types[j]) ) {
					ret = true;
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * 创建一个未绑定的SurfaceTexture
	 */
	public static android.graphics.SurfaceTexture createSurface()
	{
		android.graphics.SurfaceTexture surface;

		try {
			// Where a SurfaceTexture(boolean) constructor exists, it is called with false. Any
			// exception switches to the fallback, which creates the texture on name 0 and then
			// detaches it from the GL context.
			Class<?> surfaceClass = Class.forName("android.graphics.SurfaceTexture");
			Constructor<?> constructor = surfaceClass.getConstructor(boolean.class);
			surface = (android.graphics.SurfaceTexture)constructor.newInstance(false);
		} catch( Exception e ) {
			surface = new android.graphics.SurfaceTexture(0);
			surface.detachFromGLContext();
		}

		return surface;
	}

	/**
	 * 删除纹理
	 */
	public static void deleteImage(int texture)
	{
		int[] textures = new int[1];
		textures[0] = texture;
		GLES20.glDeleteTextures(1, textures, 0);
	}

	/**
	 * 取N的整倍数
	 */
	public static int getMinMultiple(int size, int multiple)
	{
		// Example: size 10, multiple 4 gives 10 % 4 = 2, so (14 / 4) * 4 = 12, and sizes already a
		// multiple are returned as they are. A multiple of 0 throws ArithmeticException.
		if( (size % multiple) != 0 )
			size = ((size + multiple) / multiple) * multiple;
		return size;
	}

	/**
	 * 得到屏幕方向
	 */
	public static int getRotation(Context context)
	{
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		// Returns one of the Surface.ROTATION_* constants for the default display.
		return windowManager.getDefaultDisplay().getRotation();
	}

	/**
	 * 得到屏幕大小
	 */
	public static int[] getScreenSize(Context context)
	{
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		// Returns the width then the height in pixels, as an array of two values.
		return new int[]{metrics.widthPixels, metrics.heightPixels};
	}

	/**
	 * 计算文本占用的像素
	 */
	public static float getTextWidth(String text, float size)
	{
		// A new TextPaint with the default typeface is used each call, so the width depends only
		// on the text and the pixel size.
		TextPaint paint = new TextPaint();
		paint.setTextSize(size);
		return paint.measureText(text);
	}

	/**
	 * 得到OpenGL版本
	 */
	public static int glesVersion()
	{
		int version = -1;

		String versionString = GLES20.glGetString(GLES20.GL_VERSION);
		if( versionString != null && versionString.startsWith("OpenGL ES") ) {
			// The version string starts "OpenGL ES N.M", so index 10 holds the major digit;
			// "OpenGL ES 3.1" gives 3. Any other prefix keeps -1.
			version = versionString.charAt(10) - '0';
		}

		return version;
	}

	/**
	 * 查询OpenGL参数信息
	 */
	public static void printOpenGLParams()
	{
		String strInfo;
		int[] intValue = new int[1];
		strInfo = "OpenGLES vendor: " + GLES20.glGetString(GLES20.GL_VENDOR);
		strInfo = "OpenGLES version: " + GLES20.glGetString(GLES20.GL_VERSION);
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, intValue, 0);
		strInfo = "OpenGLES GL_MAX_TEXTURE_SIZE = " + intValue[0];
		GLES20.glGetIntegerv(GLES20.GL_MAX_VIEWPORT_DIMS, intValue, 0);
		strInfo = "OpenGLES GL_MAX_VIEWPORT_DIMS = " + intValue[0];
		GLES20.glGetIntegerv(GLES20.GL_MAX_VERTEX_ATTRIBS, intValue, 0);
		strInfo = "OpenGLES GL_MAX_VERTEX_ATTRIBS = " + intValue[0];
		GLES20.glGetIntegerv(GLES20.GL_MAX_VERTEX_UNIFORM_VECTORS, intValue, 0);
		strInfo = "OpenGLES GL_MAX_VERTEX_UNIFORM_VECTORS = " + intValue[0];
		GLES20.glGetIntegerv(GLES20.GL_MAX_VARYING_VECTORS, intValue, 0);
		strInfo = "OpenGLES GL_MAX_VARYING_VECTORS = " + intValue[0];
		GLES20.glGetIntegerv(GLES20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS, intValue, 0);
		strInfo = "OpenGLES GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS = " + intValue[0];
		GLES20.glGetIntegerv(GLES20.GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS, intValue, 0);
		strInfo = "OpenGLES GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS = " + intValue[0];
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, intValue, 0);
		strInfo = "OpenGLES GL_MAX_TEXTURE_IMAGE_UNITS = " + intValue[0];
		GLES20.glGetIntegerv(GLES20.GL_MAX_FRAGMENT_UNIFORM_VECTORS, intValue, 0);
		strInfo = "OpenGLES GL_MAX_FRAGMENT_UNIFORM_VECTORS = " + intValue[0];
	}

	/**
	 * 从OpenGL中读取一个位图
	 */
	public static Bitmap readBitmapFromGL(int width, int height)
	{
		// Four bytes per pixel for RGBA with unsigned bytes.
		ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// GL returns rows from the bottom up, so row 0 of the bitmap is the bottom row of the
		// framebuffer.
		GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// ARGB_8888 stores its bytes in R, G, B, A order, so the RGBA bytes from GL copy straight
		// in.
		bitmap.copyPixelsFromBuffer(buffer);
		return bitmap;
	}

	/**
	 * 设置OpenGL默认参数
	 */
	public static void setOpenGLDefaultConfigs()
	{
		GLES20.glClearColor(0f, 0f, 0f, 0f);
		GLES20.glFrontFace(GLES20.GL_CCW);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glEnable(GLES20.GL_BLEND);
		// Colour is blended by source alpha, while alpha adds the source alpha on top of the
		// remaining destination alpha.
		GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}

	/**
	 * 线程睡眠
	 */
	public static void sleep(long millSeconds)
	{
		// An interrupt ends the sleep early and is not rethrown; the thread's interrupt flag is set
		// again so the caller can see it.
		try {
			Thread.sleep(millSeconds);
		} catch (Throwable t) {
			t.printStackTrace();
			if( t instanceof InterruptedException )
				Thread.currentThread().interrupt();
		}
	}

	/**==================================================================================================================
	 *
	 *  同步绘制位图
	 *
	 *==================================================================================================================
	 */
	public static Bitmap syncDrawBitmap(int width, int height, Map<String, Object> delegate, QBDrawer drawer)
	{
		// The drawer runs on the calling thread before this method returns, and it gets a
		// transparent ARGB_8888 bitmap and a Paint reset to defaults.
		Canvas canvas = new Canvas();
		Paint paint = new Paint();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas.setBitmap(bitmap);
		paint.reset();
		drawer.onDrawBitmap(width, height, delegate, canvas, paint);
		return bitmap;
	}
	/**
	 * Implemented by callers to paint into the canvas that syncDrawBitmap has bound to its new
	 * bitmap.
	 */
	public interface QBDrawer
	{
		 void onDrawBitmap(int width, int height, Map<String, Object> delegate, Canvas canvas, Paint paint);
	}
}
