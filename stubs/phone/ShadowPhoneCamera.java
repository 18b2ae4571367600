/* Stand-in for the phone's camera: Robolectric's camera, plus a focus that ends and a shutter that gives a photo. */
package phone;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {

    /** The plain grey of every frame this camera sees. */
    public static final int FRAME = Color.GRAY;

    @RealObject
    Camera camera;

    /** How long the shutter takes before the JPEG arrives; a test sets it for a slow camera. */
    public long shutterMillis = 0;

    /** Focusing ends at once, and succeeds. */
    @Implementation
    @Override
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        // The callback runs before autoFocus returns, always reporting success; Android's Camera
        // reports focus later.
        invokeAutoFocusCallback(true, camera);
    }

    /** Hands the JPEG callback a plain frame at the preview size, later, on the main looper. */
    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        Camera.Size size = getParameters().getPreviewSize();
        Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(FRAME);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        if (jpeg != null) {
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> jpeg.onPictureTaken(out.toByteArray(), camera), shutterMillis);
        }
    }
}
