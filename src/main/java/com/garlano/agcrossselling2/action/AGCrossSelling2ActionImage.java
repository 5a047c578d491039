/*
 * Shows an image in a borderless dialog sized to 90% of the screen, and reports to the delegate
 * which identifier ended it. The image URL is chosen by screen orientation. execute calls
 * showImage, which downloads on the calling thread and builds the dialog on the main thread.
 * Tapping the image opens the optional action URL. The close button, the back key or a touch
 * outside all cancel the dialog, which counts as dismissal. A local broadcast receiver, registered
 * at construction and unregistered when either path ends, redraws the image on rotation and reuses
 * the same dialog through a weak reference.
 */
package com.garlano.agcrossselling2.action;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garlano.agcrossselling2.AGCrossSelling2;
import com.garlano.agcrossselling2.R;
import com.garlano.agcrossselling2.context.AGCrossSelling2ContextManager;
import com.garlano.agcrossselling2.depedencylookup.AGCrossSelling2DependencyRegistry;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.AGCrossSelling2LayoutParamsBackwardsCompatible;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Logger;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.AbstractMap;

public class AGCrossSelling2ActionImage extends AGCrossSelling2Action {

    private String portraitImageURL;
    private String landscapeImageURL;
    private String actionClickedIdentifier;
    private String dismissClickedIdentifier;
    private String actionURL;
    private AGCrossSelling2URLProcessor urlProcessor;
    /**
     * Weak, so the action does not keep the dialog alive. It is null until the first show and
     * still points at the dialog after hide, so a redraw can reuse it.
     */
    private WeakReference<Dialog> visibleDialogReference = null;
    /**
     * Created and registered in the constructor, so each instance listens from creation until the
     * image is clicked or dismissed.
     */
    private BroadcastReceiver orientationChangedBroadcastReceiver;

    @SuppressWarnings("unchecked")
    private AGCrossSelling2ActionImage(AbstractMap<String, Object> settings, AGCrossSelling2ActionDelegate delegate) {
        super(settings);
        // The URL opener comes from the dependency registry rather than from the caller.
        urlProcessor = (AGCrossSelling2URLProcessor) AGCrossSelling2DependencyRegistry.get(AGCrossSelling2DependencyRegistry.AGCS2_DEP_REG_URL_PROCESSOR);
        type = AGCrossSelling2ActionType.AGCrossSelling2ActionTypeImage;
        this.delegate = delegate;

        // Each image setting is optional; an absent key leaves its field null, and showImage then
        // falls back to the other image or shows nothing.
        String portraitURL = (String) settings.get(AGCrossSelling2Keys.ATTR_IAM_IMAGES_PORTRAIT_URL);
        if (portraitURL != null) {
            portraitImageURL = portraitURL;
        }

        String landscapeURL = (String) settings.get(AGCrossSelling2Keys.ATTR_IAM_IMAGES_LANDSCAPE_URL);
        if (landscapeURL != null) {
            landscapeImageURL = landscapeURL;
        }

        String actionButtonIdentifier = (String) settings.get(AGCrossSelling2Keys.ATTR_IAM_IMAGES_ACTION_BUTTON_IDENTIFIER);
        if (actionButtonIdentifier != null) {
            actionClickedIdentifier = actionButtonIdentifier;
        }

        String dismissButtonIdentifier = (String) settings.get(AGCrossSelling2Keys.ATTR_IAM_IMAGES_DISMISS_BUTTON_IDENTIFIER);
        if (dismissButtonIdentifier != null) {
            dismissClickedIdentifier = dismissButtonIdentifier;
        }

        String actionURL = (String) settings.get(AGCrossSelling2Keys.ATTR_IAM_IMAGES_ACTION_URL);
        if (actionURL != null) {
            this.actionURL = actionURL;
        }

        // Registration happens before execute, but onOrientationChanged does nothing until a
        // dialog has been shown.
        registerForOrientationChanges();
    }

    /**
     * Blocks the calling thread while the stream is read and decoded; any failure, such as a bad
     * URL or undecodable data, returns null.
     */
    private Drawable LoadImageFromWebOperations(String url) {
        Drawable result;
        InputStream is = null;


        try {
            is = (InputStream) new URL(url).getContent();
            result = Drawable.createFromStream(is, "src name");
            is.close();

            return result;
        } catch (Exception e) {
            System.out.println("Exc=" + e);
            return null;
        } finally {
            // Closes the stream even when reading or decoding throws.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Runs on the action queue after a tap. A failed URL open is logged and does not stop the
     * dialog from closing or the delegate from being told.
     */
    private void didClickOnImage(Dialog dialog) {
        try {
            if (actionURL != null && !actionURL.equals("")) {
                urlProcessor.openURL(actionURL);
            }
        } catch (Exception e) {
            AGCrossSelling2Logger.logException(e);
        }
        // dismiss, unlike cancel, does not fire the cancel listener, so didDismissImage does not
        // also run and the delegate hears only once.
        dialog.dismiss();
        unregisterForOrientationChanges();
        finishedExecuting();
        delegate.actionfinishedWithButtonIdentifier(this, actionClickedIdentifier);
    }

    /**
     * Reached through the cancel listener; the dialog is already closing, so only the bookkeeping
     * and the delegate call remain.
     */
    private void didDismissImage() {
        unregisterForOrientationChanges();
        finishedExecuting();
        delegate.actionfinishedWithButtonIdentifier(this, dismissClickedIdentifier);
    }

    @SuppressLint("NewApi")
    private Point getScreenSizeWithOrientation() {
        Display display = ((WindowManager) AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        // getSize needs API 13; older devices use the deprecated width and height getters. Both
        // give the size in the current orientation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        } else {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        return size;
    }

    public static AGCrossSelling2ActionImage imageActionWithSettingsAndDelegate(AbstractMap<String, Object> settings, AGCrossSelling2ActionDelegate delegate) {
        return new AGCrossSelling2ActionImage(settings, delegate);
    }

    /**
     * Prefers the image for the current orientation and falls back to the other, so a single
     * configured URL is shown in both orientations; the result is null only when both are missing.
     */
    private String imageForScreenOrientation() {
        String finalImageURL;
        if (isScreenInPortraitMode()) {
            finalImageURL = portraitImageURL != null ? portraitImageURL : landscapeImageURL;
        } else {
            finalImageURL = landscapeImageURL != null ? landscapeImageURL : portraitImageURL;
        }

        return finalImageURL;
    }

    private boolean isScreenInPortraitMode() {
        Point size = getScreenSizeWithOrientation();
        int width = size.x;
        int height = size.y;

        // Only a screen taller than it is wide counts as portrait; a square screen counts as
        // landscape.
        return height > width;
    }

    private void onOrientationChanged() {
        // Null until showImage has built a dialog, so a rotation before the first show is ignored.
        if (visibleDialogReference != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {

                    Dialog visibleDialog = visibleDialogReference.get();
                    if (visibleDialog != null) {
                        // hide rather than dismiss keeps the dialog object, so the weak reference
                        // still yields it and showImage refills it for the new orientation.
                        visibleDialog.hide();
                    }
                    // Posted to the action queue so the download in showImage does not run inside
                    // this main-thread runnable.
                    AGCrossSelling2.postSafeRunnableInAGCS2Queue(new Runnable() {
                        @Override
                        public void run() {
                            showImage();
                        }
                    });
                }
            });
        }
    }

    private void registerForOrientationChanges() {

        orientationChangedBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver only forwards to the action queue and does no other work in
                // onReceive.
                AGCrossSelling2.postSafeRunnableInAGCS2Queue(new Runnable() {
                    @Override
                    public void run() {
                        onOrientationChanged();
                    }
                });
            }
        };

        LocalBroadcastManager.getInstance(AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext()).registerReceiver(orientationChangedBroadcastReceiver,
                new IntentFilter(AGCrossSelling2Utils.AGCS2_ORIENTATION_CHANGED_INTENT_ACTION_NAME));
    }

    private void showImage() {
        final String finalImageURL = imageForScreenOrientation();

        // An empty or missing URL, or a failed download, shows nothing.
        if (finalImageURL != null && !finalImageURL.equals("")) {
            final Drawable loadedImage = LoadImageFromWebOperations(finalImageURL);
            if (loadedImage != null) {
                // View and dialog work is posted to the main looper, since Android views must be
                // touched on that thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Point screenSize = getScreenSizeWithOrientation();
                            // The dialog takes 90% of each screen dimension, so 1080x1920 becomes
                            // 972x1728.
                            screenSize.x = (int) (screenSize.x * 0.9);
                            screenSize.y = (int) (screenSize.y * 0.9);

                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(AGCrossSelling2LayoutParamsBackwardsCompatible.MATCH_PARENT,
                                    AGCrossSelling2LayoutParamsBackwardsCompatible.MATCH_PARENT);

                            Context context = AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext();
                            LayoutInflater inflater = LayoutInflater.from(context);
                            View layout = inflater.inflate(R.layout.action_image, null);
                            layout.setLayoutParams(layoutParams);

                            Dialog dialog = null;
                            // Reuses a dialog that is still alive, as after a rotation, instead of
                            // opening a second one.
                            if (visibleDialogReference != null && visibleDialogReference.get() != null) {
                                dialog = visibleDialogReference.get();
                            }

                            ImageView closeButton = (ImageView) layout.findViewById(R.id.close_button);

                            closeButton.setClickable(true);
                            closeButton.setOnClickListener(new ImageView.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dismissDialog();
                                }
                            });
                            Dialog clickDialog = dialog != null ? dialog : new Dialog(context);

                            // Replaced even on reuse, where it points at the same dialog again.
                            visibleDialogReference = new WeakReference<Dialog>(clickDialog);

                            ImageView image = (ImageView) layout.findViewById(R.id.image);
                            image.setImageDrawable(loadedImage);
                            image.setBackgroundColor(Color.TRANSPARENT);

                            float imageWidth = loadedImage.getMinimumWidth();
                            float imageHeight = loadedImage.getMinimumHeight();
                            // The drawable's minimum size serves as its natural size; the ratio of
                            // its sides drives the fit below.
                            float imageAspectRatio = imageWidth / imageHeight;

                            float dialogAspectRatio = screenSize.x / (float) screenSize.y;

                            int finalImageWidth;
                            int finalImageHeight;

                            // Fits the image inside the dialog and keeps its ratio. A relatively
                            // wider image fills the width, and a taller one fills the height.
                            // Example: an 800x600 image has ratio 1.333, and 972/1728 gives
                            // 0.5625. The image is wider, so it gets width 972 and height
                            // 972/1.333 = 729.
                            if (imageAspectRatio > dialogAspectRatio) {
                                finalImageWidth = screenSize.x;
                                finalImageHeight = (int) (finalImageWidth / imageAspectRatio);
                            } else {
                                finalImageHeight = screenSize.y;
                                finalImageWidth = (int) (finalImageHeight * imageAspectRatio);
                            }

                            image.setLayoutParams(new RelativeLayout.LayoutParams(finalImageWidth, finalImageHeight));

                            image.setClickable(true);
                            image.setOnClickListener(new ImageView.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The click work goes to the action queue because it may open
                                    // a URL and notifies the delegate.
                                    AGCrossSelling2.postSafeRunnableInAGCS2Queue(new Runnable() {
                                        @Override
                                        public void run() {
                                            didClickOnImage(clickDialog);
                                        }
                                    });
                                }
                            });

                            // A window feature must be requested before content is set, so this is
                            // done only for a new dialog; a reused dialog already has no title.
                            if (dialog == null) {
                                clickDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            }

                            // On a reused dialog this replaces the old layout with the one built
                            // for the new orientation.
                            clickDialog.setContentView(layout, new ViewGroup.LayoutParams(screenSize.x, screenSize.y));
                            clickDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            clickDialog.setCancelable(true);
                            clickDialog.setCanceledOnTouchOutside(true);
                            // Every cancel path, whether the close button, the back key or a touch
                            // outside, ends here and reports the dismiss identifier.
                            clickDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    AGCrossSelling2.postSafeRunnableInAGCS2Queue(new Runnable() {
                                        @Override
                                        public void run() {
                                            didDismissImage();
                                        }
                                    });
                                }
                            });

                            clickDialog.show();
                        } catch (Exception e) {
                            AGCrossSelling2Logger.logException(e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Called on both ending paths, so later rotations no longer redraw the closed dialog.
     */
    private void unregisterForOrientationChanges() {
        LocalBroadcastManager.getInstance(AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext()).unregisterReceiver(orientationChangedBroadcastReceiver);
    }

    /**
     * Uses cancel, not dismiss, so the cancel listener runs and the dismissal is reported.
     */
    void dismissDialog() {
        Dialog dialog = visibleDialogReference.get();
        if (dialog != null) {
            dialog.cancel();
        }
    }

    @Override
    public void execute() {
        super.execute();

        // super.execute first sets executing and clears scheduled, then the image work starts.
        showImage();
    }


}
