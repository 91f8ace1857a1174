package jp.zenradex.bestface;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/** The phone's parts that Robolectric's default shadows leave blank (robolectric.properties). */
public final class PhoneShadows {

    private PhoneShadows() {
    }

    /**
     * The media store: the default shadow answers getBitmap with a blank bitmap. This one runs the
     * framework's own getBitmap, which decodes what the content resolver serves.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class MediaBitmap {

        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
            // @Direct runs the framework's real method, not this shadow, so the call does not loop
            // back here.
            return reflector(MediaReflector.class).getBitmap(cr, url);
        }

        @ForType(MediaStore.Images.Media.class)
        interface MediaReflector {
            @Static
            @Direct
            Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException;
        }
    }

    /** A surface that, like the phone's, hands out a canvas of the view's size to draw on. */
    @Implements(SurfaceView.class)
    public static class DrawingSurface extends ShadowSurfaceView {

        /**
         * A single holder serves both getters. Callbacks the app registers through getHolder are
         * then the ones createSurface reaches.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                // Before layout the view is 0 by 0, and createBitmap refuses 0, hence at least 1
                // by 1. Each lock gives a fresh bitmap, so drawing is not kept between frames.
                return new Canvas(Bitmap.createBitmap(Math.max(1, realView.getWidth()),
                        Math.max(1, realView.getHeight()), Bitmap.Config.ARGB_8888));
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            // Marked @Implementation so the app's own getHolder calls land here too.
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }
}
