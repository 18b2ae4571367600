/* The start: makes Robolectric a phone with cameras, a flash and an accelerometer, and launches Fuse on it. */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.welvador.fuse.MainActivity;
import com.welvador.fuse.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;

import java.io.FileOutputStream;
import java.time.Duration;

/** Run with: mvn -B test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** Gives the phone what the app looks for: its cameras, a flash and an orientation sensor. */
    public static void phone(boolean front, boolean back, boolean flash, boolean accelerometer) {
        Context app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, front);
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA, back);
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        if (accelerometer) {
            shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                    .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
    }

    @Test
    public void start() throws Exception {
        phone(true, true, true, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class)
                .create().start().resume().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        System.out.println("Open camera: " + ShadowCamera.getLastOpenedCameraId() + " (1 front, 0 back)");
        int[] steps = {R.id.tut1, R.id.tut2, R.id.tut3, R.id.tut4};
        for (int step = 1; step <= steps.length; step++) {
            TextView tut = activity.findViewById(steps[step - 1]);
            if (tut.getVisibility() == View.VISIBLE) {
                System.out.println("Tutorial step " + step + ": " + tut.getText());
            }
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
    }
}
