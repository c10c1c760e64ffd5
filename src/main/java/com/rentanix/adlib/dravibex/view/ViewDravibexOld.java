/*
 * Shows an interactive 3D ad over the hosting activity. start validates the ad info map, overlays
 * a full-screen RelativeLayout on the activity, builds two main-thread handlers and has a
 * TriDLoader prepare the engine. Message 0 on engineHandler creates the TriDContentsView and
 * launches the content; the content's "ready" notification posts message 100, which starts
 * playback and, for non-banner content, adds replay, sound and close buttons. Progress and
 * failures reach the ViewDravibexListener as onEvent calls with a group code and a string code.
 * The listener field is set to null after close or destroy, which silences every later event.
 */
package com.rentanix.adlib.dravibex.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rentanix.adlib.adrra.trid.OnNotifyListener;
import com.rentanix.adlib.adrra.trid.TriDContentsView;
import com.rentanix.adlib.adrra.trid.TriDLoader;
import com.rentanix.adlib.platform.AdPlatform;

import java.io.File;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ViewDravibexOld extends LinearLayout {

    Context context;
    Activity activity;

    /**
     * Set from the ENGINE_VERSION entry in start and passed to the TriDLoader in isEngineReady.
     */
    private String engineVersion = "";
    /**
     * Starts as the ENGINE_PATH entry, but message 0 replaces it with the loader's engine path
     * before checking that the file exists.
     */
    String enginePath = "";
    String contentsPath = "";

    RelativeLayout.LayoutParams layoutParams;
    ImageView soundButton;
    LinearLayout buttonLayout;
    RelativeLayout rootLayout;

    /**
     * Only selects the vibrate icon in updateSoundIcon; the content itself is told only "on" or
     * "off" through soundOff.
     */
    boolean vibrateMode = false;
    boolean soundOff = false;
    /**
     * Volatile because the watchdog reads it on the Timer thread, while onNotify writes it on
     * whatever thread the content uses for notifications.
     */
    volatile boolean started = false;
    /**
     * At density 2.0 each button is 70 px square (35 * 2.0 + 0.5, truncated).
     */
    int buttonSizeDp = 35;
    Handler engineHandler;
    TriDLoader loader;
    TriDContentsView contentsView;
    ViewDravibexListener listener;
    private Handler loaderHandler;
    
    public ViewDravibexOld(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    
    /**
     * Forwarding is needed only after message 0 has created contentsView; before that these
     * lifecycle calls do nothing.
     */
    public void onPause() {
        if(contentsView != null) {
            contentsView.onPause();
        }
    }

    public void onResume() {
        if(contentsView != null) {
            contentsView.onResume();
            // Re-sends the current sound state with the icon, so the content stays in step with
            // soundOff after a pause.
            updateSoundIcon();
            if(!contentsView.isFocused()) {
                contentsView.requestFocus();
            }
            contentsView.requestRender();
        }
    }

    /**
     * The "8" event and release happen only while a listener is still set; after the close button
     * has cleared the listener, this only clears it again, and release was already done by the
     * close handler.
     */
    public void onDestroy() {
        if(contentsView != null && listener != null) {
            if (listener != null) {
                listener.onEvent(100, "8");
            }
            contentsView.release();
        }
        listener = null;
    }

    /**
     * Returns "0" when setup began, "1" when any of the three adInfo entries is missing or empty,
     * "4" when the engine cannot be used and "2" when an exception is thrown. adInfo must not be
     * null: a null map fails at the first get, before the try, and the exception reaches the
     * caller.
     */
    public final String start(Activity activity, ViewDravibexListener listener, Map<String, String> adInfo) {

        // activity is assigned further down, so this first call takes effect only if setActivity
        // or an earlier start already set it; otherwise setDim absorbs the exception.
        setDim();
        engineVersion = adInfo.get("ENGINE_VERSION");
        enginePath = adInfo.get("ENGINE_PATH");
        contentsPath = adInfo.get("CONTENTS_PATH");

        try {
            if (engineVersion != null && !engineVersion.equals("") && enginePath != null && !enginePath.equals("") &&
                    contentsPath != null && !contentsPath.equals("")) {
            } else {
                return "1";
            }

            this.activity = activity;
            this.listener = listener;

            if (this.listener != null) {
                // Event 100/"1" is sent once the input checks pass, before any view or engine
                // work.
                this.listener.onEvent(100, "1");
            }

            rootLayout = new RelativeLayout(activity);
            rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            // The root layout is attached to the activity's content as an overlay, not to this
            // LinearLayout, and the attach is posted to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.addContentView(rootLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                }
            });

            // Both handlers run on the main looper, so the view work in them is done on the UI
            // thread. engineHandler is handed to the TriDLoader; the only values handled here are
            // 100 and 0.
            engineHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public final void handleMessage(Message m) {
                    switch(m.what) {
                        case 100:
                            // Reports "7" and skips playback when "ready" arrives with no content
                            // view.
                            if(contentsView == null) {
                                if(ViewDravibexOld.this.listener != null) {
                                    ViewDravibexOld.this.listener.onEvent(100, "7");
                                }
                                return;
                            }

                            contentsView.notify("action", "play");
                            contentsView.notify("sound", soundOff ? "off" : "on");

                            if(listener != null) {
                                listener.onEvent(100, "3");
                            }

                            // Paths containing "banner" get no button row; only the play and sound
                            // notifications above apply to them.
                            if(!contentsPath.contains("banner")) {
                                Context context = ViewDravibexOld.this.context;

                                int width = dpToPx(buttonSizeDp);
                                int height = dpToPx(buttonSizeDp);

                                // ảnh replay
                                ImageView replayBtn = new ImageView(context);
                                // One LayoutParams object is shared by all three buttons, so they
                                // have the same size.
                                FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(width, height);
                                replayBtn.setLayoutParams(buttonParams);
                                AdPlatform.getInstance().loadImage("assets://adlib/dravibex_btn_replay.png", replayBtn);
                                replayBtn.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Replay sends the same two notifications as the first
                                        // start, so the sound choice is kept.
                                        contentsView.notify("action", "play");
                                        contentsView.notify("sound", soundOff ? "off" : "on");
                                    }
                                });

                                // ảnh sound
                                soundButton = new ImageView(context);
                                soundButton.setLayoutParams(buttonParams);
                                updateSoundIcon();
                                soundButton.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Any tap leaves vibrate mode for good; after that the
                                        // button only toggles between sound on and off.
                                        vibrateMode = false;
                                        soundOff = !soundOff;
                                        updateSoundIcon();
                                    }
                                });


                                // ảnh close
                                ImageView closeBtn = new ImageView(context);
                                closeBtn.setLayoutParams(buttonParams);
                                AdPlatform.getInstance().loadImage("assets://adlib/dravibex_btn_close.png", closeBtn);
                                closeBtn.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Disabling the sound button keeps a later tap from
                                        // calling updateSoundIcon, which would notify a released
                                        // view.
                                        if (soundButton != null) {
                                            soundButton.setEnabled(false);
                                        }
                                        if (listener != null) {
                                            listener.onEvent(100, "5");
                                        }
                                        // The listener is cleared after "5" is sent, so later
                                        // events from the content, the watchdog or the loader are
                                        // dropped.
                                        ViewDravibexOld.this.listener = null;
                                        if (contentsView != null) {
                                            contentsView.setVisibility(View.GONE);
                                            contentsView.release();
                                        }
                                    }
                                });

                                // layout đặt nút
                                buttonLayout = new LinearLayout(context);
                                LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                                buttonLayout.setOrientation(HORIZONTAL);
                                buttonLayout.setGravity(Gravity.RIGHT);
                                buttonLayout.addView(replayBtn);
                                buttonLayout.addView(soundButton);
                                buttonLayout.addView(closeBtn);

                                rootLayout.addView(buttonLayout, buttonLayoutParams);
                            }
                            // Clears dim-behind again now that the buttons have been added.
                            setDim();
                            break;
                        case 0:
                            // Copied into a local so the watchdog and goToApp use the path as it
                            // was when the message arrived.
                            final String path = contentsPath;
                            // A watchdog fires once after 4000 ms and reports "7" if neither "tap"
                            // nor "ready" has set started by then; its timer then ends.
                            Timer watchdog = new Timer();
                            watchdog.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // reports a failure when the content has not started within the delay
                                    ViewDravibexListener current = listener;
                                    if (!started && current != null) {
                                        current.onEvent(100, "7");
                                    }
                                    watchdog.cancel();
                                }
                            }, 4000L);
                            if(path.contains("banner")) {
                                // Banner content fills the width at a 50 dp height (100 px at
                                // density 2.0); other content wraps its size.
                                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
                            } else {
                                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            }

                            OnNotifyListener onNotifyListener = new OnNotifyListener() {
                                @Override
                                public final int onNotify(String type, String content) {

                                    // Null type or content is mapped to an empty string, so the
                                    // equals checks below cannot throw.
                                    type = type == null ? "" : type;
                                    content = content == null ? "" : content;

                                    if (type.equals("play")) {
                                        // A "tap" marks the content as started and re-sends the
                                        // sound state, but posts no message and sends no listener
                                        // event.
                                        if (content.equals("tap")) {
                                            started = true;
                                            if(contentsView != null) {
                                                contentsView.notify("sound", soundOff ? "off" : "on");
                                            }
                                        } else if (content.equals("ready")) {
                                            started = true;
                                            if(listener != null) {
                                                listener.onEvent(100, "2");
                                            }
                                            // Posting message 100 runs the playback and button
                                            // setup on the main thread, whatever thread delivered
                                            // this notification.
                                            engineHandler.sendEmptyMessage(100);
                                        } else if(content.equals("end")) {
                                            if(ViewDravibexOld.this.listener != null) {
                                                ViewDravibexOld.this.listener.onEvent(100, "4");
                                            }
                                        }
                                    } else if(type.equals("actn")) {
                                        // Any non-empty action other than "close" is passed to the
                                        // listener under group 200, unchanged.
                                        if(!content.equals("") && !content.equals("close")) {
                                            if(ViewDravibexOld.this.listener != null) {
                                                ViewDravibexOld.this.listener.onEvent(200, content);
                                            }
                                        }
                                    } else if(type.equals("point")) {
                                        // point events need no handling
                                    }
                                    return 0;
                                }
                            };

                            // With no loader nothing is created or reported here; only the
                            // watchdog can still send "7".
                            if(loader != null) {
                                enginePath = loader.getEnginePath();
                                try {
                                    if(new File(enginePath).exists()) {
                                        // The view is built at once, but it is added to rootLayout
                                        // on the UI thread; the layoutParams set above are used
                                        // there.
                                        contentsView = new TriDContentsView(context, null, null, null,
                                                onNotifyListener, enginePath, false, false);
                                        contentsView.setZOrderOnTop(false);
                                        contentsView.setFocusable(true);
                                        contentsView.setFocusableInTouchMode(true);
                                        ViewDravibexOld.this.activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public final void run() {
                                                contentsView.requestFocus();
                                                rootLayout.addView(contentsView, layoutParams);
                                            }
                                        });
                                    } else {
                                        if(ViewDravibexOld.this.listener != null) {
                                            // "6" means the engine file the loader named does not
                                            // exist.
                                            ViewDravibexOld.this.listener.onEvent(100, "6");
                                        }
                                    }
                                } catch(Exception e) {
                                    if(ViewDravibexOld.this.listener != null) {
                                        ViewDravibexOld.this.listener.onEvent(100, "7");
                                    }
                                }
                                // goToApp runs whenever a view exists, including one kept from an
                                // earlier message 0.
                                if (contentsView != null) {
                                    contentsView.setVisibility(View.VISIBLE);
                                    contentsView.goToApp(path, null);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            };

            // Turns loader results into listener events and forwards some of them to
            // engineHandler. Values -3, -4 and -5 land in engineHandler's default branch, which
            // does nothing.
            loaderHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public final void handleMessage(Message m) {
                switch (m.what) {
                case TriDLoader
                        .ENGINE_DOWNLOAD_DONE:
                    if (ViewDravibexOld.this.listener != null) {
                        // A String payload is passed through as the event text; any other payload
                        // becomes the fixed code "5" and nothing is forwarded.
                        if (m.obj instanceof String) {
                            listener.onEvent(TriDLoader.ENGINE_DOWNLOAD_DONE, (String) m.obj);
                            engineHandler.sendEmptyMessage(TriDLoader.ENGINE_DOWNLOAD_DONE);
                        } else {
                            listener.onEvent(TriDLoader.ENGINE_DOWNLOAD_DONE, "5");
                        }
                    }
                    break;
                case TriDLoader.ENGINE_COPY_DONE:
                    if (ViewDravibexOld.this.listener != null) {
                        if (m.obj instanceof String) {
                            ViewDravibexOld.this.listener.onEvent(TriDLoader.ENGINE_COPY_DONE, (String) m.obj);
                            engineHandler.sendEmptyMessage(TriDLoader.ENGINE_COPY_DONE);
                        } else {
                            ViewDravibexOld.this.listener.onEvent(TriDLoader.ENGINE_COPY_DONE, "5");
                        }
                    }
                    break;
                case TriDLoader
                        .ENGINE_COPY_ERROR:
                    if (ViewDravibexOld.this.listener != null) {
                        if (m.obj instanceof String) {
                            listener.onEvent(TriDLoader.ENGINE_COPY_ERROR, (String) m.obj);
                        } else {
                            listener.onEvent(TriDLoader.ENGINE_COPY_ERROR, "6");
                        }
                    }
                    break;
                case TriDLoader.ENGINE_DOWNLOAD_ERROR:
                    if (ViewDravibexOld.this.listener != null) {
                        if (m.obj instanceof String) {
                            listener.onEvent(TriDLoader.ENGINE_DOWNLOAD_ERROR, (String) m.obj);
                            engineHandler.sendEmptyMessage(-3);
                        } else {
                            listener.onEvent(TriDLoader.ENGINE_DOWNLOAD_ERROR, "6");
                        }
                    }
                    break;
                case TriDLoader.ENGINE_EXIST:
                    engineHandler.sendEmptyMessage(-4);
                    break;
                case TriDLoader
                        .ENGINE_DOWN_NOT:
                    engineHandler.sendEmptyMessage(-5);
                    break;
                default:
                    break;
                        }
                    }
                };

            // The sound defaults below are set only for non-banner content and only when the
            // engine check passes.
            rootLayout.setVisibility(View.VISIBLE);

            if (isEngineReady()) {
                if (!contentsPath.contains("banner")) {
                    // Silent gives sound off, vibrate gives sound off plus the vibrate icon, and
                    // normal gives sound on.
                    int ringerMode = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
                    if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                        // silent mode
                        vibrateMode = false;
                        soundOff = true;
                    } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                        // vibrate mode
                        vibrateMode = true;
                        soundOff = true;
                    } else if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                        // normal mode
                        vibrateMode = false;
                        soundOff = false;
                    }
                    // Music already playing forces sound off in every ringer mode, but vibrateMode
                    // is kept.
                    if (((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isMusicActive() == true) {
                        // music is playing
                        soundOff = true;
                    }
                }
            } else {
                return "4";
            }
            return "0";
        } catch (Exception e) {
        }

        return "2";
    }

    /**
     * The vibrate icon wins over the sound icons; every call also sends the current soundOff to
     * the content view. Before the button row exists soundButton is null, and any exception is
     * only printed.
     */
    final void updateSoundIcon() {
        try {
            if(vibrateMode) {
                AdPlatform.getInstance().loadImage("assets://adlib/dravibex_vib_mode.png", soundButton);
            } else {
                if (soundOff) {
                    AdPlatform.getInstance().loadImage("assets://adlib/dravibex_sound_off.png", soundButton);
                } else {
                    AdPlatform.getInstance().loadImage("assets://adlib/dravibex_sound_on.png", soundButton);
                }
            }

            if (contentsView != null) {
                contentsView.notify("sound", soundOff ? "off" : "on");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires OpenGL ES 2.0 or higher: reqGlEsVersion holds the major version in its upper 16
     * bits, so 0x20000 is 2.0. The loader is then built with both handlers, which is why start
     * creates them first.
     */
    private boolean isEngineReady() {
        boolean engineReadyOK = false;
        int ver = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion;
        if(ver >= 0x20000) {
            engineReadyOK = true;
        } else {
            engineReadyOK = false;
        }

        if(engineReadyOK) {
            if (context != null) {
                loader = new TriDLoader(context, engineHandler, engineVersion, loaderHandler);
            }
            if (loader != null) {
                // When ready() is false, a loader state of 0 or 1 still counts as ready; an
                // exception from getState keeps the result false.
                engineReadyOK = loader.ready();
                if (!engineReadyOK) {
                    try {
                        switch (loader.getState()) {
                            case 0:
                            case 1:
                                engineReadyOK = true;
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                    }
                }
            } else {
                engineReadyOK = false;
            }
        }
        return engineReadyOK;
    }

    /**
     * Adds 0.5 before truncating so the pixel count is rounded: 35 dp at density 1.5 gives 52.5 +
     * 0.5 = 53.
     */
    public final int dpToPx(int dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
    
    /**
     * Any exception, including one from a null activity, is swallowed, so this call never fails.
     */
    public void setDim() {
        try {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } catch (Exception e) {;}
    }
    
    public void setActivity(Activity activity) {
    	this.activity = activity;
    }
}
