/*
 * Checks QBUtils helpers against Robolectric shadows. Codec lookups run against codecs registered
 * in ShadowMediaCodecList, and screen queries against a display set up by qualifiers and rotation.
 * Text measuring and bitmap drawing run under native graphics mode so real pixels and widths come
 * back. GL helpers run with no GL context, alongside integer rounding and an interruptible sleep.
 */
package com.tencent.mtt.qbgl.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class QBUtilsTest {
    /**
     * Registers a shadow codec whose only capability is a stereo 44.1 kHz audio format for the
     * given MIME type. The encoder flag is set on both the codec info and its capabilities.
     */
    private static void addCodec(String name, String mime, boolean encoder) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(mime, 44100, 2))
                        .setIsEncoder(encoder)
                        .build())
                .build());
    }

    @Test
    public void codecChecksTellDecodersFromEncoders() {
        addCodec("test.mp3.decoder", MediaFormat.MIMETYPE_AUDIO_MPEG, false);
        addCodec("test.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC, true);

        // The upper-case MIME still matches the lower-case registered decoder, so the lookup is
        // expected to ignore case. Each check sees only codecs of its own direction.
        assertTrue(QBUtils.checkDecoder("AUDIO/MPEG"));
        assertFalse(QBUtils.checkDecoder(MediaFormat.MIMETYPE_AUDIO_AAC));
        assertTrue(QBUtils.checkEncoder(MediaFormat.MIMETYPE_AUDIO_AAC));
        assertFalse(QBUtils.checkEncoder(MediaFormat.MIMETYPE_AUDIO_MPEG));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void screenRotationAndSize() {
        Context context = RuntimeEnvironment.getApplication();
        // At mdpi density dp and pixels coincide, so the w360dp-h640dp qualifier yields {360,
        // 640}.
        assertArrayEquals(new int[]{360, 640}, QBUtils.getScreenSize(context));
        Shadows.shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(Surface.ROTATION_90, QBUtils.getRotation(context));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textWidthGrowsWithSize() {
        float width = QBUtils.getTextWidth("download", 20);
        assertTrue(width > 0);
        // Going from size 20 to 40 should roughly double the width. The delta of 10 percent of the
        // base width allows for glyph rounding, while the empty string must measure exactly zero.
        assertEquals(2 * width, QBUtils.getTextWidth("download", 40), width * 0.1f);
        assertEquals(0f, QBUtils.getTextWidth("", 20), 0f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void syncDrawBitmapRunsTheDrawer() {
        Map<String, Object> delegate = Collections.singletonMap("color", Color.RED);
        // The drawer receives the size, the delegate map, a canvas and a paint. Here it fills the
        // left half, x from 0 to 4, with the colour taken from the map.
        Bitmap bitmap = QBUtils.syncDrawBitmap(8, 4, delegate, (width, height, d, canvas, paint) -> {
            paint.setColor((Integer) d.get("color"));
            canvas.drawRect(0, 0, width / 2f, height, paint);
        });

        assertEquals(8, bitmap.getWidth());
        assertEquals(4, bitmap.getHeight());
        // Pixel (1,1) lies in the filled left half. Pixel (6,1) lies in the untouched right half
        // and must stay transparent, so the bitmap starts cleared.
        assertEquals(Color.RED, bitmap.getPixel(1, 1));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(6, 1));
    }

    @Test
    public void glHelpersReturnWithoutAContext() {
        assertNotNull(QBUtils.createSurface());
        QBUtils.deleteImage(1);
        // Without a GL context the version query returns -1 and the other calls must return
        // without throwing. readBitmapFromGL still returns a bitmap of the requested 2x3 size.
        assertEquals(-1, QBUtils.glesVersion());
        QBUtils.printOpenGLParams();
        QBUtils.setOpenGLDefaultConfigs();
        Bitmap bitmap = QBUtils.readBitmapFromGL(2, 3);
        assertEquals(2, bitmap.getWidth());
        assertEquals(3, bitmap.getHeight());
    }

    @Test
    public void minMultipleRoundsUpAndSleepEndsOnInterrupt() {
        // Rounds up to the next multiple: 10 with 8 gives 16, while 16 is already a multiple and
        // stays 16.
        assertEquals(16, QBUtils.getMinMultiple(10, 8));
        assertEquals(16, QBUtils.getMinMultiple(16, 8));

        long start = System.nanoTime();
        QBUtils.sleep(50);
        assertTrue(System.nanoTime() - start >= 50_000_000L);
        // With the interrupt flag set beforehand, a 10-second sleep must end within 5 seconds, so
        // sleep returns early instead of waiting out the full time.
        Thread.currentThread().interrupt();
        start = System.nanoTime();
        QBUtils.sleep(10_000);
        assertTrue(System.nanoTime() - start < 5_000_000_000L);
    }
}
