/*
 * Shows a live camera preview under a swipeable pager of overlay pictures, takes a photo on a
 * single tap, and saves it as a JPEG with the chosen overlay and a logo drawn on top. Taps go
 * through one GestureDetector: a single tap focuses and shoots or steps the first-run tutorial, a
 * double tap switches between the front and back cameras behind a flip animation, and a long press
 * toggles the torch. The static isBusy flag gates every gesture; each action sets it to 1 and the
 * animation listener, picture callback or task that ends the action sets it back to 0. onCreate
 * opens the camera, onPause releases it and sets it to null, and onResume reopens it and repeats
 * the surface setup. surfaceChanged sizes the preview once per camera, and SavePhotoTask rotates,
 * composites and writes each picture on a worker thread.
 */
package com.welvador.fuse;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/* Main class 
 *
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Loaded at the end of onCreate; holds the "firstrun" flag, which the last tutorial step sets
     * to false so later resumes skip the tutorial.
     */
    SharedPreferences prefs = null;

    /**
     * The open camera. It is null between onPause and onResume, and RotateCameraTask replaces it
     * when the cameras are switched.
     */
    Camera mCamera;
    SurfaceView mPreview;
    /**
     * Index given to Camera.open: 1 for the front camera, 0 for the back camera. onCreate sets it
     * to 0 when the device has only a back camera.
     */
    int camid = 1;
    /**
     * camid of the camera that surfaceChanged last configured. 2 matches neither camera, so after
     * a reset to 2 the next surfaceChanged always configures the preview.
     */
    int hasSurfaceChanged = 2;
    /**
     * Second gate for surfaceChanged: 1 lets the next call run, and surfaceChanged sets it to 0
     * once done, so repeated surface callbacks are skipped until a resume, a camera switch or a
     * surface destruction sets it to 1 again.
     */
    int changeAllowed = 1;
    /**
     * hasFront, hasBack and hasFlash are 1 or 0, set once in onCreate from the package manager's
     * camera features.
     */
    int hasFront = 0;
    int hasBack = 0;
    int hasFlash = 0;
    /**
     * 1 while the torch is on. It is reset to 0 when the camera is switched or destroyed, because
     * the torch goes off with the camera. A pause keeps it, so that onResume lights it again.
     */
    int isFlash = 0;
    /**
     * Starts at 1, so gestures are ignored until the splash fade in onResume ends. Being static,
     * it is shared by every instance of the activity in the process.
     */
    static int isBusy = 1;
    /**
     * 1 from takePicture until its picture arrives. The camera takes no focus or release in that
     * time, so the gate opens only once both the picture and the flash effect are done.
     */
    int isTaking = 0;
    /**
     * Latest device orientation in degrees from the orientation listener. It is read when a
     * picture arrives, not when the tap happens.
     */
    int screenRotation = 0;
    /**
     * Tutorial page on screen, 1 to 4, or 0 when no tutorial is showing. While it is above 0, long
     * presses and double taps are ignored and single taps only advance the pages.
     */
    public int tutNum = 0;
    LayoutInflater inflater;
    ViewPager vp;
    /**
     * Overlay names from a string array resource, one per pager position. "none" means no overlay;
     * any other name is looked up as the drawable "overlay_" plus the name.
     */
    String[] pageData;
    OrientationEventListener myOrientationEventListener;


//Code below is for detecting single/double-tap and long-press

    final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

        // Long press toggles the torch, but only on the back camera (camid 0) of a device that
        // reports a flash. On the front camera or without a flash, only a toast is shown. Ignored
        // while busy or during the tutorial.
        @Override
        public void onLongPress(MotionEvent e) {
            Log.d("TAP", "LongTap detected");
            if (isBusy == 1 || tutNum > 0) {
                Log.d("TAP", "LongTap canceled");
                return;
            }

//If there is a flash, then toggle it
            if (hasFlash == 1 && camid == 0) {
                // The parameters are read, changed and written back as a whole; the torch changes
                // only when setParameters applies them.
                Camera.Parameters p = mCamera.getParameters();
                if (isFlash == 0) {
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    isFlash = 1;
                } else if (isFlash == 1) {
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    isFlash = 0;
                }
                mCamera.setParameters(p);
            } else {
                Toast.makeText(getApplicationContext(), "Your camera doesn't have a flash! Settings coming soon!", Toast.LENGTH_LONG).show();
            }
            Log.d("TAP", "LongTap done");
        }

//Screen double-tapped - Time to rotate the camera
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double tap switches cameras. The overlay fades out and a card fades in over 250 ms,
            // then the flip starts. Meanwhile the current camera is stopped and released right
            // away on the UI thread, and RotateCameraTask opens the other one. Its onPostExecute
            // clears isBusy, so the gate reopens when the new camera is set up, not when the
            // animation ends.
            Log.d("TAP", "DoubleTap detected");

            if (isBusy == 1 || tutNum > 0) {
                Log.d("TAP", "DoubleTap canceled");
                return true;
            }

//If the device  has front camera - Rotate the camera
            if (hasFront == 1) {

                Log.d("DEVICE", "Has a Front camera");
                // Busy is set before the release below, so no tap can reach mCamera between its
                // release and the opening of the other camera.
                isBusy = 1;
                Log.d("APP", "BUSY");
                final View rootLayout = findViewById(R.id.root);
                final View cardFace = findViewById(R.id.flipfront);
                final View cardBack = findViewById(R.id.flipback);
                final View overlay = findViewById(R.id.overlaypager);

                // camid still holds the camera being left, so 1 (front) shows the back card and 0
                // shows the front card. RotateCameraTask changes camid before the fade ends, so the
                // flip reads this copy.
                final int leftCamid = camid;
                if (camid == 1) {
                    cardBack.setVisibility(View.VISIBLE);
                } else {
                    cardFace.setVisibility(View.VISIBLE);
                }

                // Both fades take 250 ms and start together: the overlay goes out while the card
                // comes in.
                final AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                final AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                fadeIn.setDuration(250);
                fadeOut.setDuration(250);

                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        // Built when the card's fade-in ends, so the flip runs only after the card
                        // is fully shown.
                        final FlipAnimation rotation =
                                new FlipAnimation(cardFace, cardBack, overlay);

                        // The flip runs the opposite way, from the back card, when leaving the
                        // front camera.
                        if (leftCamid == 1) {
                            rotation.reverse();
                        }
                        Log.d("PREVIEW", "Starting Flip animation");
                        rootLayout.startAnimation(rotation);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                    }
                });

                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        // The overlay pager stays GONE after the switch; a later single tap's
                        // autofocus callback fades it back in.
                        overlay.setVisibility(View.GONE);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                    }
                });

                Log.d("PREVIEW", "Starting Fade #1 animation");
                overlay.startAnimation(fadeOut);
                if (camid == 1) {
                    cardBack.startAnimation(fadeIn);
                } else {
                    cardFace.startAnimation(fadeIn);
                }

                Log.d("PREVIEW", "Disabling Camera preview");
                // The preview is stopped before the camera is released, and mCamera is not used
                // again until RotateCameraTask assigns the newly opened camera.
                mCamera.stopPreview();
                mCamera.release();
                isFlash = 0;
                Log.d("PREVIEW", "Done disabling Camera preview");

//Turn the RotateCameraTask on
                RotateCameraTask mRotatorTask = new RotateCameraTask();
                // doInBackground runs on a worker thread, then onPostExecute runs on the UI
                // thread, where the preview surface is set up again.
                mRotatorTask.execute();
            } else {
                Toast.makeText(getApplicationContext(), "You don't have a front camera", Toast.LENGTH_LONG).show();
            }
            Log.d("TAP", "DoubleTap done");
            return true;
        }

        // event when single tap occurs
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A single tap counts only once it is known not to be part of a double tap. Tutorial
            // pages 1 to 3 cross-fade into the next page over 500 ms, and tutNum moves up only
            // when the fade-in ends. Page 4 fades out and ends the tutorial. With no tutorial
            // showing, the tap focuses and takes a picture.
            Log.d("TAP", "SingleTap detected");
            if (isBusy == 1) {
                Log.d("TAP", "SingleTap canceled");
            } else if (tutNum == 1) {
                final View tut1 = findViewById(R.id.tut1);
                final View tut2 = findViewById(R.id.tut2);
                isBusy = 1;
                AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeOut.setDuration(500);
                fadeIn.setDuration(500);

                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        tut1.setVisibility(View.GONE);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                    }
                });
                // The next page is made visible before its fade-in starts, so the fade is drawn.
                // The old page is hidden only when its fade-out ends.
                tut2.setVisibility(View.VISIBLE);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        // The step number and the busy flag change together at the end of the
                        // fade-in, so a tap during the fade cannot skip a page.
                        tutNum = 2;
                        isBusy = 0;
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                    }
                });

                tut1.startAnimation(fadeOut);
                tut2.startAnimation(fadeIn);
            } else if (tutNum == 2) {
                final View tut2 = findViewById(R.id.tut2);
                final View tut3 = findViewById(R.id.tut3);
                isBusy = 1;
                AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeOut.setDuration(500);
                fadeIn.setDuration(500);

                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        tut2.setVisibility(View.GONE);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                    }
                });
                tut3.setVisibility(View.VISIBLE);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        tutNum = 3;
                        isBusy = 0;
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                    }
                });

                tut2.startAnimation(fadeOut);
                tut3.startAnimation(fadeIn);
            } else if (tutNum == 3) {
                final View tut3 = findViewById(R.id.tut3);
                final View tut4 = findViewById(R.id.tut4);
                isBusy = 1;
                AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeOut.setDuration(500);
                fadeIn.setDuration(500);

                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        tut3.setVisibility(View.GONE);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                    }
                });
                tut4.setVisibility(View.VISIBLE);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        tutNum = 4;
                        isBusy = 0;
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                    }
                });

                tut3.startAnimation(fadeOut);
                tut4.startAnimation(fadeIn);
            } else if (tutNum == 4) {
                final View tut4 = findViewById(R.id.tut4);
                final View tut = findViewById(R.id.tut);
                final View overlay = findViewById(R.id.overlaypager);
                // The last step fades out both page 4 and the tutorial container, then shows the
                // overlay pager again.
                isBusy = 1;
                AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                fadeOut.setDuration(500);

                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        tut4.setVisibility(View.GONE);
                        tut.setVisibility(View.GONE);
                        overlay.setVisibility(View.VISIBLE);
                        tutNum = 0;
                        isBusy = 0;
                        // Saved with apply, which writes in the background. onResume reads this
                        // flag and shows the tutorial only while it is still true.
                        prefs.edit().putBoolean("firstrun", false).apply();
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                    }
                });

                tut4.startAnimation(fadeOut);
                tut.startAnimation(fadeOut);
            } else {

//Focus and take a picture upon click
                isBusy = 1;
                // isBusy stays 1 from here until both the flash effect and the picture are done;
                // see the autofocus callback.
                mCamera.autoFocus(autofocus);
                Log.d("TAP", "SingleTap done");
            }
            return true;
        }
    });

    /**
     * Runs whether or not focus succeeded, because success is not checked. A white layer fades out
     * over 500 ms as a flash, the overlay fades in, and a JPEG-only picture is requested.
     * Whichever of the flash end and the picture arrival comes second clears isBusy. For example,
     * if the picture arrives at 300 ms, isTaking becomes 0 while the flash is still visible, so
     * busy stays set; at 500 ms the flash listener sees isTaking 0 and clears it.
     */
    Camera.AutoFocusCallback autofocus = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            Log.d("APP", "onAutoFocus called");
            final FrameLayout flash = (FrameLayout) findViewById(R.id.flash);
            final View overlay = findViewById(R.id.overlaypager);

            flash.setVisibility(View.VISIBLE);
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeOut.setDuration(500);
            fadeIn.setDuration(500);

            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    flash.setVisibility(View.GONE);
                    // If the picture has not arrived yet, isBusy stays 1 and onPictureTaken clears
                    // it later.
                    if (isTaking == 0) {
                        isBusy = 0;
                    }
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });

            // Fades the overlay pager back in, which matters after a camera switch left it GONE.
            overlay.startAnimation(fadeIn);
            flash.startAnimation(fadeOut);
            // Set before takePicture, so the flash listener can never see 0 while the picture is
            // still on its way.
            isTaking = 1;
            camera.takePicture(null, null, takepicture);

            Log.d("APP", "onAutoFocus done");
        }
    };

    /**
     * The camera stops its preview after taking a picture, so the preview is restarted here. The
     * rotation, camera and overlay page are copied into the task as they are when the picture
     * arrives, so later changes do not affect this save.
     */
    Camera.PictureCallback takepicture = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.d("APP", "onPictureTaken called");
            new SavePhotoTask(data, screenRotation, camid, vp.getCurrentItem()).execute();
            camera.startPreview();
            isTaking = 0;
            // The flash view is GONE only after the flash fade has ended; if it is still visible,
            // the flash listener clears isBusy instead.
            if (findViewById(R.id.flash).getVisibility() == View.GONE) {
                isBusy = 0;
            }
            Log.d("APP", "onPictureTaken done");
        }
    };

//App first loads
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the pager, routes its touches to the gesture detector, reads the camera features,
        // opens the preferred camera, starts the orientation listener and loads the preferences.
        // The preview surface is set up later, in onResume.
        Log.d("APP", "onCreate called");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pageData = getResources().getStringArray(R.array.overlays);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

//ViewPager for overlays
        vp = (ViewPager) findViewById(R.id.overlaypager);
        vp.setAdapter(new MyPagesAdapter());

//Calling gestureDetector on touch
        vp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the pager still handle the same touch, so it can swipe; the
                // detector only watches the touches.
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

//Detect if has front camera
        PackageManager pm = getPackageManager();
        // Each feature flag stays 0 unless the package manager reports that feature.
        boolean frontCam = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        if (frontCam) {
            hasFront = 1;
        }

//Detect if has back camera
        boolean rearCam = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        if (rearCam) {
            hasBack = 1;
        }

//Detect if has flash
        boolean flash = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        if (flash) {
            hasFlash = 1;
        }

//surfaceView start
        mPreview = (SurfaceView) findViewById(R.id.preview);
//Install a SurfaceHolder.Callback
        mPreview.getHolder().addCallback(this);
//Use push buffers for the camera preview
        mPreview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

//Check if has front camera at first
        if (hasFront == 1) {
            // The front camera is preferred, so camid keeps its starting value of 1.
            mCamera = Camera.open(1);
        } else if (hasFront == 0 && hasBack == 1) {
            camid = 0;
            mCamera = Camera.open(0);
        } else if (hasFront == 0 && hasBack == 0) {
            Toast.makeText(getApplicationContext(), "You don't have a camera", Toast.LENGTH_LONG).show();
            finish();
        }

//Find out screen rotation
//Warning: Currently portrait mode only
        myOrientationEventListener
                = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                // Values are degrees from 0 to 359, or the listener's unknown value of -1 when the
                // device lies flat.
                screenRotation = orientation;
            }
        };

//Check if rotation is possible
        if (myOrientationEventListener.canDetectOrientation()) {
            myOrientationEventListener.enable();
        } else {
            Toast.makeText(this, "Sorry, but your device isn't supported!", Toast.LENGTH_LONG).show();
            finish();
        }

        // onResume reads prefs, and onResume always runs after onCreate, so loading the
        // preferences last is enough.
        prefs = getSharedPreferences("com.welvador.fuse", MODE_PRIVATE);

        Log.d("APP", "onCreate done");
    }

    @Override
    public void onDestroy() {
        // After a normal pause mCamera is already null, so the release happens only if onPause did
        // not run.
        Log.d("APP", "onDestroy");
        super.onDestroy();
        if (mCamera != null) {
            mCamera.release();
        }
        isFlash = 0; //Just in case
        myOrientationEventListener.disable();
        Log.d("APP", "onDestroy done");
    }

    @Override
    protected void onResume() {
        // Reopens the camera if needed, lights the torch again if it was on before the pause, and
        // sets the surface up by calling the holder callbacks directly instead of waiting for
        // them. It then plays a 1000 ms splash fade whose end clears isBusy, and either shows the
        // first tutorial page or fades the overlay pager in.
        Log.d("APP", "onResume");
        super.onResume();
        // Matches neither camera id, so the surfaceChanged call below configures the preview again
        // for whichever camera is open.
        hasSurfaceChanged = 2;
        // onPause released the camera, so it is opened again; on the first start onCreate has
        // opened it.
        if (mCamera == null) {
            mCamera = Camera.open(camid);
        }

//If flash was running - start it
        if (isFlash == 1) {
            // isFlash can only be 1 on the back camera with a flash, because the long press sets
            // it only there.
            Camera.Parameters p = mCamera.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(p);
        }

//Tell the surface it has been resumed
        surfaceCreated(mPreview.getHolder());
        // Opens the gate for the direct call below. The width and height passed are zeros because
        // surfaceChanged reads the display size itself.
        changeAllowed = 1;
        surfaceChanged(mPreview.getHolder(), 0, 0, 0);

//Let the intro of the app play
        final View splash = findViewById(R.id.splash);
        final View overlay = findViewById(R.id.overlaypager);
        // The splash covers the screen until its fade ends; only then do gestures work.
        splash.setVisibility(View.VISIBLE);
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeOut.setDuration(1000);
        fadeIn.setDuration(1000);

//Add animations
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                splash.setVisibility(View.GONE);
                isBusy = 0;
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        splash.startAnimation(fadeOut);

//Check if first run or not
        if (prefs.getBoolean("firstrun", true) && tutNum == 0) {

            // Shown only on a first run with no tutorial page already on screen. If the activity
            // resumes in the middle of the tutorial, neither branch runs and the current page
            // stays as it is.
            View tut = findViewById(R.id.tut);
            View tut1 = findViewById(R.id.tut1);
            tut.setVisibility(View.VISIBLE);
            tut1.setVisibility(View.VISIBLE);
            overlay.setVisibility(View.GONE);
            tutNum = 1;
        } else if (!prefs.getBoolean("firstrun", true)) {
            // Reuses the 1000 ms fade-in created for the splash.
            overlay.startAnimation(fadeIn);
        }
        Log.d("APP", "onResume done");
    }

//If pause button is clicked or Back button pressed or for any other pause event
    @Override
    public void onPause() {
        // The torch is turned off but isFlash keeps its value, so onResume can light it again.
        // Setting mCamera to null is what makes onResume open a new camera.
        Log.d("APP", "onPause called");
        super.onPause();

//If the flash is turned on
        if (isFlash == 1) {
            // Only the torch setting changes here; the other parameters are written back as they
            // were read.
            Camera.Parameters p = mCamera.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(p);
        }
        // The camera is released so that other apps can open it; onResume opens it again.
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;

        Log.d("APP", "onPause done");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Attaches the preview to the view's holder. It is called both by the holder and directly
        // after each camera is opened, because a newly opened camera has no display yet. Failures
        // are only printed.
        Log.d("APP", "surfaceCreated called");
        try {
            mCamera.setPreviewDisplay(mPreview.getHolder());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("APP", "surfaceCreated done");
    }

//On surface destruction
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Resets both gate fields, so when the surface comes back the next surfaceChanged
        // configures the preview again.
        Log.d("APP", "surfaceDestroyed called");
        hasSurfaceChanged = 2;
        changeAllowed = 1;
        Log.d("APP", "surfaceDestroyed done");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Ignores its arguments and runs only when the camera differs from the one last configured
        // and changeAllowed is 1. It picks a preview size for the screen, then scales the
        // SurfaceView so the preview covers the screen, shifting it left or up by half of what
        // spills over.
        Log.d("APP", "surfaceChanged called");

//If the surface has not changed
        if (hasSurfaceChanged != camid && changeAllowed == 1) {

            Log.d("SURFACE", "surfaceChanged is allowed");

//Screen width and height are passed swapped to match the camera's landscape sizes
            int screenW = getWindowManager().getDefaultDisplay().getWidth();
            // getBestPreviewSize is given the height first because camera sizes are landscape
            // while the screen is portrait; so size.width is compared with screenH below.
            int screenH = getWindowManager().getDefaultDisplay().getHeight();

            // The chosen size never exceeds screenH by screenW, so the four cases below cover
            // every size it can return.
            Camera.Parameters parameters = mCamera.getParameters();
            Camera.Size size = getBestPreviewSize(screenH, screenW, parameters);

//Find best Preview Size for the camera
            parameters.setPreviewSize(size.width, size.height);
            mCamera.setParameters(parameters);

            // setX and setY exist only from Android 3.0 (Honeycomb) on; older versions keep the
            // resized view at its place in the layout.
            int currentapiVersion = Build.VERSION.SDK_INT;
            ViewGroup.LayoutParams lp = mPreview.getLayoutParams();

//Preview is landscape and bit smaller than screen
            if (size.width < screenH && size.height == screenW) {
                // Example for a 720x1280 screen and a 1184x720 preview: the multiplier is
                // 1280/1184 = 1.081, the scaled short side is 720*1.081 = 778, and the offset is
                // (778-720)/2 = 29. The view becomes 778x1280 and moves 29 px to the left.
                Log.d("SURFACE", "CASE 1");
                double prevH = size.height;
                double prevW = size.width;

//Will use width screen to fill the empty black spaces
                double multiplier = screenH / prevW;
                prevH *= multiplier;
                prevW *= multiplier;
                int offset = ((int) Math.round(prevH) - screenW) / 2;
                Log.d("SURFACE", screenH + "/" + size.width + "=" + multiplier + ", (" + (int) Math.round(prevH) + "-" + screenW + ")/2=" + offset);
                lp.width = (int) Math.round(prevH);
                lp.height = (int) Math.round(prevW);
//(If it's running on Android 3+) Move the view a bit to center it.
                if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) {
                    mPreview.setX(-offset);
                    mPreview.setY(0);
                }
                Log.d("SURFACE", "APPLY PREVIEW WIDTH: " + lp.width + " AND HEIGHT: " + lp.height);
            } //Preview is portrait and smaller than screen
            else if (size.height < screenW && size.width == screenH) {
                // Example for a 720x1280 screen and a 1280x640 preview: the multiplier is 720/640
                // = 1.125, the scaled long side is 1440, and the offset is (1440-1280)/2 = 80. The
                // view becomes 720x1440 and moves up by 80 px.
                Log.d("SURFACE", "CASE 2");
                double prevH = size.height;
                double prevW = size.width;
//Will use height screen to fill the empty black spaces
                double multiplier = screenW / prevH;
                prevH *= multiplier;
                prevW *= multiplier;
                int offset = ((int) Math.round(prevW) - screenH) / 2;
                Log.d("SURFACE", screenW + "/" + size.height + "=" + multiplier + ", (" + (int) Math.round(prevW) + "-" + screenH + ")/2=" + offset);
                lp.width = (int) Math.round(prevH);
                lp.height = (int) Math.round(prevW);
//(If it's running on Android 3+) Move the view a bit to center it.
                if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) {
                    mPreview.setX(0);
                    mPreview.setY(-offset);
                }
                Log.d("SURFACE", "APPLY PREVIEW WIDTH: " + lp.width + " AND HEIGHT: " + lp.height);
            } //Preview is smaller than screen in both dimensions
            else if (size.height < screenW && size.width < screenH) {
                // Scales by the long side, as in the first case. For an 800x600 preview on a
                // 720x1280 screen, the multiplier is 1.6, the short side becomes 960, and the view
                // is 960x1280, moved 120 px to the left.
                Log.d("SURFACE", "CASE 3");
                double prevH = size.height;
                double prevW = size.width;
//Will use width screen to fill the empty black spaces
                double multiplier = screenH / prevW;
                prevH *= multiplier;
                prevW *= multiplier;
                int offset = ((int) Math.round(prevH) - screenW) / 2;
                Log.d("SURFACE", screenH + "/" + size.width + "=" + multiplier + ", (" + (int) Math.round(prevH) + "-" + screenW + ")/2=" + offset);
                lp.width = (int) Math.round(prevH);
                lp.height = (int) Math.round(prevW);
                if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) {
                    mPreview.setX(-offset);
                    mPreview.setY(0);
                }
                Log.d("SURFACE", "APPLY PREVIEW WIDTH: " + lp.width + " AND HEIGHT: " + lp.height);
            } //Screen size and preview size are the same
            else if (size.width == screenH && size.height == screenW) {
                // An exact fit: the view takes the preview size with its sides swapped, 720x1280
                // for a 1280x720 preview, at no offset.
                Log.d("SURFACE", "CASE 4");
                lp.width = size.height;
                lp.height = size.width;
                if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) {
                    mPreview.setX(0);
                    mPreview.setY(0);
                }
                Log.d("SURFACE", "APPLY PREVIEW WIDTH: " + lp.width + " AND HEIGHT: " + lp.height);
            }
            // The layout params are applied even if they were only changed in place, so the new
            // size takes effect.
            mPreview.setLayoutParams(lp);

            // The display orientation is turned 90 degrees so the landscape camera image shows
            // upright on the portrait screen.
            mCamera.setDisplayOrientation(90);
            mCamera.startPreview();

            // Records the configured camera and closes the gate, so repeated surface callbacks for
            // the same camera do nothing.
            hasSurfaceChanged = camid;
            changeAllowed = 0;
        } else {
            Log.d("SURFACE", "surfaceChanged tried to run again but was canceled");
        }

        Log.d("APP", "surfaceChanged done");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no tutorial showing, gestures arrive only through the pager's touch listener, so
        // this handler returns false without feeding the detector. During the tutorial the pager
        // is GONE, and touches that no view handles arrive here instead.
        if (tutNum == 0) {
            return false;
        } else {
            Log.d("APP", "onTouchEvent called");
            Log.d("APP", "onTouchEvent done");
            return gestureDetector.onTouchEvent(event);
        }
    }

//AsyncTask to handle saving photos so the UI won't lock up
    class SavePhotoTask extends AsyncTask<Void, Void, Void> {

        /**
         * Holds the JPEG bytes until they are decoded, then sets them to null.
         */
        private byte[] takenImage;
        int takenRotation = 0;
        int takenCamera = 0;
        int takenOverlay = 0;

        /**
         * Takes the rotation, camera and pager page as they were when the picture arrived.
         */
        public SavePhotoTask(byte[] imageData, int rotation, int camera, int overlay) {
            takenImage = imageData;
            takenRotation = rotation;
            takenCamera = camera;
            takenOverlay = overlay;
        }

        @Override
        protected Void doInBackground(Void... data) {
            // Works out the rotation, creates the output file, decodes and rotates the JPEG, draws
            // the overlay if one is chosen and then the logo, writes the result as JPEG, and asks
            // the media scanner to index it. I/O errors are printed and the task still ends
            // normally, with no message to the user.
            Log.d("APP", "SavePhotoTask, doInBackground called");
            try {

//Decide the orientation of the picture
                int rotation = 0;
                Log.d("SavePhotoTask", "Using takenRotation " + takenRotation + ", takenCamera " + takenCamera + " and Overlay " + pageData[takenOverlay]);

                // Rotation from the orientation: below 45 or above 315 gives 270 for the front
                // camera and 90 for the back; 45 to 134 gives 180; 135 to 224 gives 90 for the
                // front and 270 for the back; 225 to 315 gives 0. For example, 10 degrees on the
                // back camera gives 90. An unknown orientation of -1 is below 45, so it is treated
                // as upright.
                if (takenRotation > 315 || takenRotation < 45) {
                    if (takenCamera == 1) {
//front
                        rotation = 270;
                    } else {
//back
                        rotation = 90;
                    }
                } else if (takenRotation >= 45 && takenRotation < 135) {
//rotated one side
                    rotation = 180;
                } else if (takenRotation >= 135 && takenRotation < 225) {
                    if (takenCamera == 1) {
//front
                        rotation = 90;
                    } else {
//back
                        rotation = 270;
                    }
                }

                // The name has one-second resolution, for example IMG_ followed by fourteen
                // digits.
                String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                String FileName = "IMG_" + timeStamp + ".jpg";

                // mkdir creates only the last folder in the path, under the external storage root.
                File saveFolder = new File(Environment.getExternalStorageDirectory() + "/Fuse/");
                File saveFile = new File(Environment.getExternalStorageDirectory() + "/Fuse/" + FileName);
                if (!saveFolder.exists()) {
                    saveFolder.mkdir();
                }
                if (!saveFile.exists()) {
                    saveFile.createNewFile();
                }
                // Append is false, so an existing file with the same name is overwritten from the
                // start.
                FileOutputStream out = new FileOutputStream(saveFile, false);

//Uncompressed image from takenImage
                Bitmap freshImage;

//Turn takenImage into a Bitmap for refinement
                freshImage = BitmapFactory.decodeByteArray(takenImage, 0, takenImage.length);
                // The reference to the JPEG bytes is dropped once they are decoded, so the array
                // can be collected while the bitmaps are being built.
                takenImage = null;

//Bitmap after the rotation is decided
                Bitmap rotatedImage;

//If taken while holding the device rotated to at least one side
                if (rotation > 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    // With filter set to true the rotated pixels are smoothed. A 90 or 270 degree
                    // turn swaps the bitmap's width and height.
                    rotatedImage = Bitmap.createBitmap(freshImage, 0, 0, freshImage.getWidth(), freshImage.getHeight(), matrix, true);
                    matrix.reset();
                } else {
                    rotatedImage = Bitmap.createBitmap(freshImage, 0, 0, freshImage.getWidth(), freshImage.getHeight());
                }

//Bitmap after having the overlay and logo applied
//Also can be seen as the final output
                Bitmap finalImage;

//If the user wants an overlay
                if (!pageData[takenOverlay].equals("none")) {
                    // addOverlay and addLogo each draw their input into a new bitmap of the same
                    // size and config and return that new bitmap.
                    Bitmap overlayImage = addOverlay(rotatedImage, takenOverlay);
                    rotatedImage.recycle();
                    finalImage = addLogo(overlayImage);
                    overlayImage.recycle();
                } else {
                    finalImage = addLogo(rotatedImage);
                    rotatedImage.recycle();
                }

//Write it into the file then release it

                finalImage.compress(Bitmap.CompressFormat.JPEG, 80, out);
                // JPEG quality is 80 out of 100. The bitmap is recycled after compressing, and the
                // stream is closed after that.
                finalImage.recycle();
                out.close();

                // Makes the new file show up in the media store. The completion listener only logs
                // the path and URI.
                MediaScannerConnection.scanFile(getApplicationContext(),
                        new String[]{saveFile.getAbsolutePath()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.d("SavePhotoTask", "Finished scanning | Path: " + path + ", Uri: " + uri);
                            }
                        });
            } catch (FileNotFoundException e) {
                // A failure at any step skips the rest, including the media scan.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d("APP", "SavePhotoTask, doInBackground done");
            return null;
        }
    }

    public Bitmap addLogo(Bitmap mainImage) {
        // Draws the image onto a new bitmap of the same size and config, then draws the logo
        // scaled to a square one tenth of the image width, inset by a third of its size from the
        // bottom-right corner. The input bitmap is recycled here, so the caller must not draw it
        // again. For a 1080x1920 image the logo is 108x108 with a 36 px margin, drawn at (936,
        // 1776).
        Log.d("APP", "addLogo called");

//Getting mainImage data
        Log.d("addLogo", "Getting mainImage data");
        int height = mainImage.getHeight();
        int width = mainImage.getWidth();
        Bitmap.Config fullImageConfig = mainImage.getConfig();

//Decode the original logo
        Log.d("addLogo", "Decoding fullLogo");
        Bitmap fullLogo = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.icon_logo);

//Resize fullLogo to make it 10% the width of mainImage
        Log.d("addLogo", "Resizing fullLogo to logoImage");
        // The logo is squashed to a square whatever its own proportions, and the cast drops any
        // fraction: a width of 1085 gives 108.
        Bitmap logoImage = Bitmap.createScaledBitmap(fullLogo, (int) (width * 0.1), (int) (width * 0.1), true);

//Getting logoImage data
        Log.d("addLogo", "Getting logoImage data");
        int logoWidth = logoImage.getWidth();

//Recycle fullLogo
        Log.d("addLogo", "Recycling fullLogo");
        fullLogo.recycle();

//Create a bitmap identical to mainImage
        Log.d("addLogo", "Creating finalImage");
        Bitmap finalImage = Bitmap.createBitmap(width, height, fullImageConfig);
        Log.d("addLogo", "Creating canvas for finalImage");
        Canvas canvas = new Canvas(finalImage);

//Write mainImage on the canvas
        Log.d("addLogo", "Drawing mainImage to canvas");
        canvas.drawBitmap(mainImage, 0, 0, null);

//Recycle mainImage
        Log.d("addLogo", "Recycling mainImage");
        mainImage.recycle();

//Write logoImage on the canvas with the appropriate offset from bottom right
        Log.d("addLogo", "Drawing logoImage to canvas");
        // The left and top are the full size minus the logo size minus a third of it, in integer
        // division.
        canvas.drawBitmap(logoImage, (width - logoWidth) - (logoWidth / 3), (height - logoWidth) - (logoWidth / 3), null);

//Recycle logoImage
        Log.d("addLogo", "Recycling logoImage");
        logoImage.recycle();

        Log.d("addLogo", "Cleaning canvas");

        Log.d("APP", "addLogo done");
        return finalImage;
    }

    public Bitmap addOverlay(Bitmap mainImage, int overlayID) {
        // Looks up the overlay drawable by name, stretches it to exactly the image's width and
        // height, and draws it over a copy of the image on a new bitmap. The input bitmap is
        // recycled, as in addLogo.
        Log.d("APP", "addOverlay called");

//Getting mainImage data
        Log.d("addOverlay", "Getting mainImage data");
        int height = mainImage.getHeight();
        int width = mainImage.getWidth();
        Bitmap.Config fullImageConfig = mainImage.getConfig();

//Decode the original overlay
        Log.d("addOverlay", "Decoding fullOverlay");
        // The resource name is "overlay_" plus the page's entry in pageData, so that entry must
        // not be "none" here.
        int resID = getResources().getIdentifier("overlay_" + pageData[overlayID], "drawable", getPackageName());
        Bitmap fullOverlay = BitmapFactory.decodeResource(getApplicationContext().getResources(), resID);

//Resize fullOverlay to make it the original size of mainImage
        Log.d("addOverlay", "Resizing fullOverlay to overlayImage");
        // Stretched to the image size even if the proportions differ, so the overlay always covers
        // the whole picture.
        Bitmap overlayImage = Bitmap.createScaledBitmap(fullOverlay, width, height, true);

//Recycle fullOverlay
        Log.d("addOverlay", "Recycling fullOverlay");
        fullOverlay.recycle();

//Create a bitmap identical to mainImage
        Log.d("addOverlay", "Creating finalImage");
        Bitmap finalImage = Bitmap.createBitmap(width, height, fullImageConfig);
        Log.d("addOverlay", "Creating canvas for finalImage");
        Canvas canvas = new Canvas(finalImage);

//Write mainImage on the canvas
        Log.d("addOverlay", "Drawing mainImage to canvas");
        canvas.drawBitmap(mainImage, 0, 0, null);

//Recycle mainImage
        Log.d("addOverlay", "Recycling mainImage");
        mainImage.recycle();

//Write overlayImage on the canvas
        Log.d("addOverlay", "Drawing overlayImage to canvas");
        // Drawn with no paint, so the overlay's own transparency decides how much of the photo
        // shows through.
        canvas.drawBitmap(overlayImage, 0, 0, null);

//Recycle overlayImage
        Log.d("addOverlay", "Recycling overlayImage");
        overlayImage.recycle();

        Log.d("addOverlay", "Cleaning canvas");

        Log.d("APP", "addOverlay done");
        return finalImage;
    }

//Async task to handle camera rotation so the UI won't lock up
    class RotateCameraTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Flips camid and opens the other camera off the UI thread; the string parameters are
            // not used. The caller has already released the old camera, and mCamera keeps that
            // released object until the new camera is assigned here.
            Log.d("APP", "RotateCameraTask, doInBackground called");

//Change the camera into front/back
            if (camid == 0) {
                Log.d("PREVIEW", "Switching to Front camera");
                camid = 1;
                mCamera = Camera.open(1);
            } else {
                Log.d("PREVIEW", "Switching to Back camera");
                camid = 0;
                mCamera = Camera.open(0);
            }

            Log.d("APP", "RotateCameraTask, doInBackground done");
            return null;
        }

//After rotation's done
        @Override
        public void onPostExecute(String result) {
            // Runs on the UI thread. hasSurfaceChanged still holds the old camid, so once
            // changeAllowed is 1 the surfaceChanged call configures the new camera. Busy is
            // cleared only after the preview has started again.
            Log.d("APP", "RotateCameraTask, onPostExecute called");

            surfaceCreated(mPreview.getHolder());

            changeAllowed = 1;
            surfaceChanged(mPreview.getHolder(), 0, 0, 0);

            isBusy = 0;
            Log.d("STATE", "NOT BUSY");
            Log.d("APP", "RotateCameraTask, onPostExecute done");
        }
    }

    private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
        // Returns the supported preview size closest to width by height, measured by the sum of
        // both differences, among the sizes that fit within both bounds. On a tie the earliest
        // size wins, because the comparison is strict. For a 1280x720 target, 1920x1080 is skipped
        // as too big, and 1280x720 (distance 0) beats 960x540 (distance 480).
        Log.d("APP", "getBestPreviewSize called");
        Camera.Size result = null;
        int finalPrevW = 0;
        int finalPrevH = 0;
        // Starts at the largest distance that still fits, so any fitting size other than 0x0
        // improves on it.
        int offset = width + height;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            int wdist = Math.abs(width - size.width);
            int hdist = Math.abs(height - size.height);
            if (wdist + hdist < offset && (size.width <= width && size.height <= height)) {
                offset = wdist + hdist;
                finalPrevW = size.width;
                finalPrevH = size.height;
            }
            Log.i("PREVIEW", "AVAILABLE | PreviewW: " + size.width + ", PreviewH: " + size.height + ", Distance: " + wdist+hdist);
        }

        // The second pass finds a Size object with the chosen dimensions; if several match, the
        // last one is kept.
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            Log.i("PREVIEW", "CHECKING | PreviewH: " + size.height + " equals ResultH: " + finalPrevH + " and PreviewW: " + size.width + " equals ResultW: " + finalPrevW);
            if (size.width == finalPrevW && size.height == finalPrevH) {
                result = size;
                Log.i("PREVIEW", "MATCH FOUND | ScreenW: " + width + ", ScreenH: " + height + ", PreviewW: " + size.width + ", PreviewH: " + size.height);
            }
        }
        Log.d("APP", "getBestPreviewSize done");
        return result;
    }

    /**
     * One page per pageData entry. Each page shows its overlay image over the live preview behind
     * the pager, and the current page is the overlay used for the next photo.
     */
    class MyPagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The page count follows the resource array, so SavePhotoTask's index from
            // getCurrentItem always falls inside pageData.
            return pageData.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page is built from a layout resource and uses the overlayimg ImageView found in
            // it.
            View page = inflater.inflate(R.layout.activity_main, null);
            if (!pageData[position].equals("none")) {
                // A fully qualified "package:drawable/name" identifier is used, so the type and
                // package arguments are null.
                int id = getResources().getIdentifier("com.welvador.fuse:drawable/overlay_" + pageData[position], null, null);
                ImageView overlayImg = (ImageView) page.findViewById(R.id.overlayimg);
                overlayImg.setImageResource(id);
            }

            ViewPager viewPager = (ViewPager) container;
            // The page view itself is returned as the key, which is why isViewFromObject compares
            // by identity.
            viewPager.addView(page, 0);
            return page;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // True only for the same view object, since instantiateItem returns the page view as
            // its key.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ViewPager viewPager = (ViewPager) container;
            View view = (View) object;
            // The key passed in is the page view, so it can be removed from the pager directly.
            viewPager.removeView(view);
        }
    }
}
