/*
 * Robolectric tests that drive MainActivity on a simulated 480x800 phone and check the camera, the
 * tutorial, saved photos, camera switching and the torch. Each test sets the phone's cameras,
 * flash and first-run flag through launch or Start.phone, then sends touches to the centre of the
 * screen and moves the main looper forward in 16 ms frames. The controller and activity fields are
 * shared by the helpers and are replaced at every launch. Work done off the main thread is awaited
 * by polling the static MainActivity.isBusy or the media scanner's saved paths while sleeping in
 * real time.
 */
package com.welvador.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import phone.ShadowPhoneCamera;
import phone.Start;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class MainActivityTest {

    /**
     * Every call to launch replaces these, so pause and resume after a second launch act only on
     * the newest activity.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Test
    public void launchOpensFrontCameraWithPreviewCoveringScreen() {
        // Both cameras, a flash and a first run, so the tutorial covers the screen and the pager
        // stays GONE until the tutorial ends.
        launch(true, true, true, true);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // 640x480 and 320x240 both fit the 800x480 screen turned on its side; 640x480 is nearer.
        Camera.Size size = activity.mCamera.getParameters().getPreviewSize();
        assertEquals(640, size.width);
        assertEquals(480, size.height);
        View preview = activity.findViewById(R.id.preview);
        // At mdpi one dp is one pixel, so the screen is 480x800 px. The preview must start at or
        // left of x=0 and reach at least x=480, and be at least 800 tall: it may overflow the
        // screen but never leave a gap.
        assertTrue(preview.getX() <= 0 && preview.getX() + preview.getLayoutParams().width >= 480);
        assertTrue(preview.getLayoutParams().height >= 800);
        ShadowCamera camera = shadowOf(activity.mCamera);
        assertTrue(camera.isPreviewing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tut1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.overlaypager).getVisibility());

        controller.pause();
        assertFalse(camera.isPreviewing());
        // Paused, the app lets go of the camera, so that other apps can open it.
        assertTrue(camera.isReleased());
        controller.resume();
        // Read again through activity.mCamera rather than the earlier shadow, which belongs to the
        // Camera that was released.
        assertFalse(shadowOf(activity.mCamera).isReleased());
        assertTrue(shadowOf(activity.mCamera).isPreviewing());
    }

    @Test
    public void launchEndsWithoutCameraOrOrientationSensor() {
        // Cameras are present but there is no accelerometer. Only create() runs, and the activity
        // is already finishing after it.
        Start.phone(true, true, false, false);
        assertTrue(Robolectric.buildActivity(MainActivity.class).create().get().isFinishing());
        assertEquals("Sorry, but your device isn't supported!", ShadowToast.getTextOfLatestToast());

        // An accelerometer but no camera gives a different toast.
        Start.phone(false, false, false, true);
        assertTrue(Robolectric.buildActivity(MainActivity.class).create().get().isFinishing());
        assertEquals("You don't have a camera", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tutorialWalksFourStepsOnFirstRunOnly() {
        // During the tutorial neither gesture has an effect: tutNum stays 1, the flash mode is
        // unchanged, and the camera is not released as a switch would release it.
        launch(true, true, true, true);
        longPress();
        doubleTap();
        idle(1000);
        assertEquals(1, activity.tutNum);
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, activity.mCamera.getParameters().getFlashMode());
        assertFalse(shadowOf(activity.mCamera).isReleased());

        int[] steps = {R.id.tut1, R.id.tut2, R.id.tut3, R.id.tut4};
        // Each tap moves the tutorial from step to step+1, hiding the old text and showing the
        // next one. Steps 1 to 3 lead to tut4, and the fifth tap below ends the tutorial.
        for (int step = 1; step < 4; step++) {
            tap();
            idle(600);
            assertEquals(step + 1, activity.tutNum);
            assertEquals(View.GONE, activity.findViewById(steps[step - 1]).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(steps[step]).getVisibility());
        }
        tap();
        idle(600);
        assertEquals(0, activity.tutNum);
        assertEquals(View.GONE, activity.findViewById(R.id.tut).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overlaypager).getVisibility());
        assertFalse(activity.getSharedPreferences("com.welvador.fuse", Context.MODE_PRIVATE)
                .getBoolean("firstrun", true));

        // Built directly instead of through launch, which would rewrite firstrun. The stored false
        // means the new activity skips the tutorial.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(View.GONE, controller.get().findViewById(R.id.tut).getVisibility());
        assertEquals(0, controller.get().tutNum);
    }

    @Test
    public void tapSavesPhotoWithOverlayAndLogo() throws Exception {
        // Not a first run, so the pager is visible and taps reach the camera. Page 1 carries an
        // overlay whose centre is red.
        launch(true, true, true, false);
        File folder = new File(Environment.getExternalStorageDirectory(), "Fuse");
        activity.vp.setCurrentItem(1);
        tap();
        // Front camera held upright: turned 270 degrees, so the 640x480 frame stands portrait.
        Bitmap photo = savedPhoto(folder);
        assertEquals(480, photo.getWidth());
        assertEquals(640, photo.getHeight());
        // The centre shows the overlay and the corner shows the plain frame. The logo is checked
        // near the bottom-right, 48 px in from each edge here and 64 px in the landscape photo.
        assertColour(Color.rgb(0xE5, 0x39, 0x35), photo.getPixel(240, 320));
        assertColour(ShadowPhoneCamera.FRAME, photo.getPixel(10, 10));
        assertColour(Color.rgb(0x43, 0xA0, 0x47), photo.getPixel(480 - 48, 640 - 48));

        // The flash is still fading, so the app is busy and this tap takes nothing.
        tap();
        // A real-time sleep with no looper time, so only work already running off the main thread
        // could save a file. The folder is empty because savedPhoto deleted the first photo.
        Thread.sleep(1000);
        assertEquals(0, folder.list().length);

        // The fade ends, so the app is free. Orientation is fed to the listener directly, and page
        // 0 gives no overlay.
        idle(1000);
        activity.myOrientationEventListener.onOrientationChanged(90);
        activity.vp.setCurrentItem(0);
        tap();
        // Rotated to one side: turned 180 degrees, so it stays landscape, with no overlay.
        photo = savedPhoto(folder);
        assertEquals(640, photo.getWidth());
        assertEquals(480, photo.getHeight());
        assertColour(ShadowPhoneCamera.FRAME, photo.getPixel(320, 240));
        assertColour(Color.rgb(0x43, 0xA0, 0x47), photo.getPixel(640 - 64, 480 - 64));

        // A slow camera: the flash ends before the photo arrives, and the app stays busy till then.
        ((ShadowPhoneCamera) shadowOf(activity.mCamera)).shutterMillis = 1000;
        // The delay is the one ShadowPhoneCamera.takePicture uses to post the JPEG callback. After
        // 350 ms inside tap and 700 ms more, the app is still busy; 500 ms later the photo has
        // arrived, and isBusy is 0 once the file is saved.
        idle(1000);
        tap();
        idle(700);
        assertEquals(1, MainActivity.isBusy);
        idle(500);
        savedPhoto(folder);
        assertEquals(0, MainActivity.isBusy);
    }

    @Test
    public void doubleTapSwitchesCameraAndGivesGesturesBack() throws Exception {
        // Starts on the front camera (id 1). The double tap opens camera 0, and when the flip ends
        // both card views are GONE and the pager is VISIBLE again.
        launch(true, true, true, false);
        doubleTap();
        awaitSwitch();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(activity.mCamera).isPreviewing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overlaypager).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.flipfront).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.flipback).getVisibility());

        doubleTap();
        awaitSwitch();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overlaypager).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.flipback).getVisibility());

        // Without a front camera the app opened camera 0. The double tap only shows a toast, and
        // the camera is neither released nor changed.
        launch(false, true, true, false);
        doubleTap();
        idle(1000);
        assertEquals("You don't have a front camera", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(activity.mCamera).isReleased());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void longPressTogglesTorchOnBackCameraWithFlash() {
        String noFlash = "Your camera doesn't have a flash! Settings coming soon!";
        // The front camera is used here, so the long press gives the no-flash toast even though
        // the phone has a flash.
        launch(true, true, true, false);
        longPress();
        assertEquals(noFlash, ShadowToast.getTextOfLatestToast());
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, activity.mCamera.getParameters().getFlashMode());

        ShadowToast.reset();
        // A back camera without a flash also gives the toast.
        launch(false, true, false, false);
        longPress();
        assertEquals(noFlash, ShadowToast.getTextOfLatestToast());
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, activity.mCamera.getParameters().getFlashMode());

        // Only a back camera: the app opens camera 0, and the torch is its own.
        launch(false, true, true, false);
        longPress();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, activity.mCamera.getParameters().getFlashMode());
        longPress();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, activity.mCamera.getParameters().getFlashMode());
        // The third press turns the torch on again. Pausing sets the old camera's mode to OFF
        // before it is let go, and resuming turns the torch back on for the new camera.
        longPress();
        Camera back = activity.mCamera;
        controller.pause();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, back.getParameters().getFlashMode());
        controller.resume();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, activity.mCamera.getParameters().getFlashMode());
    }

    /**
     * The accelerometer is always present. firstrun is committed before the activity is built,
     * because the activity reads it to decide on the tutorial. setup() runs create, start, resume
     * and visible, and the 1500 ms idle lets the start-up work finish.
     */
    void launch(boolean front, boolean back, boolean flash, boolean firstRun) {
        Start.phone(front, back, flash, true);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.welvador.fuse", Context.MODE_PRIVATE)
                .edit().putBoolean("firstrun", firstRun).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(1500);
    }

    @Before
    public void framesKeepTime() {
        // Each frame comes when the clock reaches it, as on a phone, not at once.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Advances in 16 ms frames and rounds up to whole frames: idle(1000) runs 63 frames (1008 ms)
     * and idle(350) runs 22 frames (352 ms).
     */
    void idle(long millis) {
        for (long frame = 0; frame < millis; frame += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /**
     * DOWN and UP share downTime, so they form one gesture. Both land at the centre of the decor
     * view, and the event is recycled after dispatch.
     */
    void touch(int action, long downTime) {
        View screen = activity.getWindow().getDecorView();
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                screen.getWidth() / 2f, screen.getHeight() / 2f, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Down and up happen at the same clock instant, with no time held.
     */
    void press() {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down);
        touch(MotionEvent.ACTION_UP, down);
    }

    /**
     * Waiting 350 ms, longer than Android's default 300 ms double-tap timeout, lets the press
     * count as a single tap.
     */
    void tap() {
        press();
        idle(350);
    }

    /**
     * The second press comes 100 ms after the first, inside the timeout. Callers idle afterwards.
     */
    void doubleTap() {
        press();
        idle(100);
        press();
    }

    /**
     * Held for 1000 ms, past the long-press timeout, before lifting.
     */
    void longPress() {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down);
        idle(1000);
        touch(MotionEvent.ACTION_UP, down);
        idle(100);
    }

    /** Plays the fade and the flip while RotateCameraTask opens the other camera. */
    void awaitSwitch() throws InterruptedException {
        // Each round gives 100 ms of looper time and 50 ms of real time so the background task can
        // run. It gives up after 100 rounds, then idles 1000 ms for the 500 ms flip to finish.
        for (int i = 0; i < 100 && MainActivity.isBusy == 1; i++) {
            idle(100);
            Thread.sleep(50);
        }
        idle(1000);
    }

    /** Waits for SavePhotoTask to hand its file to the media scanner, then reads it and clears the folder. */
    Bitmap savedPhoto(File folder) throws Exception {
        // The photo is written off the main thread, so this polls for up to 200 × 50 ms = 10 s. If
        // nothing arrives, next() throws and the test fails.
        for (int i = 0; i < 200 && ShadowMediaScannerConnection.getSavedPaths().isEmpty(); i++) {
            Thread.sleep(50);
        }
        File file = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals(folder, file.getParentFile());
        // Cleared so the next call waits for a new path. The file is deleted so the folder holds
        // no older photo.
        ShadowMediaScannerConnection.reset();
        Bitmap photo;
        try (FileInputStream in = new FileInputStream(file)) {
            photo = BitmapFactory.decodeStream(in);
        }
        assertTrue(file.delete());
        return photo;
    }

    /**
     * Each channel may differ by under 40 because JPEG compression and scaling shift colours;
     * alpha is ignored. For example, an expected red of 0xE5 (229) accepts 190 to 268 on that
     * channel.
     */
    static void assertColour(int expected, int actual) {
        assertTrue(String.format("#%06X is not near #%06X", actual & 0xFFFFFF, expected & 0xFFFFFF),
                Math.abs(Color.red(expected) - Color.red(actual)) < 40
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }
}
