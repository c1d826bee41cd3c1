/*
 * Lets the user draw a signature with a finger and saves it as a PNG file. onCreate reads the
 * InType and InJobNum extras, adds a SignatureView to the flSignature frame, and wires the Save
 * and Clear buttons. saveSignature renders that view into a bitmap, writes the file, queues a sync
 * task for PU and DEL, then finishes. A failed write is logged and leaves the screen open with the
 * drawing intact.
 */
package com.selvavel.tis.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.selvavel.tis.DBLogs;
import com.selvavel.tis.DateConvertClass;
import com.selvavel.tis.R;
import com.selvavel.tis.syncClasses.SyncTasks;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Signature capture. Extras: InType PU / DEL (with InJobNum, the job number) or USER.
 * Save writes the drawing as a PNG into the app-private folder named by R.string.externalDir,
 * where SyncIntentService.syncSigFile reads it. PU / DEL files are named sig_<type>_<jobnum>.png
 * (syncSigFile takes the job number from between the last _ and the first .) and queued as
 * SIGPU / SIGDEL; a USER file is named after the user and not queued. Nothing is returned.
 */
public class SigCapture extends AppCompatActivity {

    private static final String sDBName = "TIS.db";
    private static final int iVersionVal = 1;
    private String sInType = "", sJobNum = "";
    private SignatureView oSigView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sig_capture);
        sInType = getIntent().getStringExtra("InType");
        sJobNum = getIntent().getStringExtra("InJobNum");

        // The view is built in code; the size it gets inside the frame sets the bitmap size on
        // save.
        oSigView = new SignatureView(this);
        ((FrameLayout) findViewById(R.id.flSignature)).addView(oSigView);

        ((Button) findViewById(R.id.btnSigSave)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSignature();
            }
        });
        ((Button) findViewById(R.id.btnSigClear)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oSigView.clear();
            }
        });
    }

    private void saveSignature() {
        String sFileName;
        // A USER file is named by the UserID preference, e.g. user 42 gives "42_sig.png", or "No
        // Value_sig.png" when the preference is unset. PU with job J100 gives "sig_PU_J100.png".
        if (sInType.equals("USER")) {
            SharedPreferences prefs = getSharedPreferences("TISSharedPrefs", Context.MODE_PRIVATE);
            sFileName = prefs.getString("UserID", "No Value") + "_sig.png";
        } else {
            sFileName = "sig_" + sInType + "_" + sJobNum + ".png";
        }

        // getDir returns the app-private folder, creating it when needed.
        File directory = getDir(getString(R.string.externalDir), Context.MODE_PRIVATE);
        try {
            // The bitmap matches the view's current size. A view not yet laid out has zero size;
            // createBitmap then throws, and the exception is logged below.
            Bitmap oBitmap = Bitmap.createBitmap(oSigView.getWidth(), oSigView.getHeight(), Bitmap.Config.ARGB_8888);
            // draw() paints the white background and then the path through onDraw, so the PNG has
            // the stroke on white rather than on transparent pixels.
            oSigView.draw(new Canvas(oBitmap));
            FileOutputStream oOut = new FileOutputStream(new File(directory, sFileName));
            oBitmap.compress(Bitmap.CompressFormat.PNG, 100, oOut);
            oOut.close();
        } catch (Exception ex) {
            DBLogs.insert("Error: " + ex.toString(), "SigCapture.saveSignature", getApplicationContext(), sDBName, iVersionVal);
            // Returning here skips the queueing and finish(), so no sync task is queued for a
            // failed save.
            return;
        }

        if (sInType.equals("PU") || sInType.equals("DEL")) {
            DateConvertClass oDateConvertClass = new DateConvertClass();
            oDateConvertClass.oContext = getApplicationContext();
            String sCurrentDateTime = oDateConvertClass.GMTTimestamp();

            // Queued "0": dataSyncService picks the task up and hands it to SyncIntentService
            SyncTasks.oContext = getApplicationContext();
            // The task's values are passed through SyncTasks' static fields, all assigned just
            // before write(). RecType becomes SIGPU or SIGDEL.
            SyncTasks.sRecType = "SIG" + sInType;
            SyncTasks.sRecID = sFileName;
            SyncTasks.sDateTime = sCurrentDateTime;
            SyncTasks.sQueued = "0";
            SyncTasks.sDateTimeQueued = "";
            SyncTasks.sCompleted = "0";
            SyncTasks.sDateTimeCompleted = "";
            SyncTasks.write();
        }
        finish();
    }

    /** The pad the signature is drawn on with the finger. */
    private static class SignatureView extends View {
        private final Path oPath = new Path();
        private final Paint oPaint = new Paint();

        SignatureView(Context oContext) {
            super(oContext);
            setBackgroundColor(Color.WHITE);
            oPaint.setAntiAlias(true);
            oPaint.setColor(Color.BLACK);
            oPaint.setStyle(Paint.Style.STROKE);
            oPaint.setStrokeWidth(5f);
        }

        @Override
        protected void onDraw(Canvas oCanvas) {
            oCanvas.drawPath(oPath, oPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent oEvent) {
            // ACTION_DOWN starts a new subpath at the touch point, so separate strokes are not
            // joined. Each ACTION_MOVE adds a straight segment to the new point, and other actions
            // add nothing.
            if (oEvent.getAction() == MotionEvent.ACTION_DOWN) {
                oPath.moveTo(oEvent.getX(), oEvent.getY());
            } else if (oEvent.getAction() == MotionEvent.ACTION_MOVE) {
                oPath.lineTo(oEvent.getX(), oEvent.getY());
            }
            // invalidate() schedules onDraw. Returning true claims the gesture, which a view must
            // do on ACTION_DOWN to receive the moves that follow.
            invalidate();
            return true;
        }

        void clear() {
            // Resetting empties the path, so the next save gives a blank white image.
            oPath.reset();
            invalidate();
        }
    }
}
