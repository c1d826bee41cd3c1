package tis.handheld;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selvavel.tis.R;
import com.selvavel.tis.activities.TISActivity;
import com.selvavel.tis.webServices.SyncFiles;

/**
 * Opened from the login screen by the user name "help": sends the device's database, TIS.db, to
 * the server for support, and says whether it was sent. OK goes back to the login screen.
 */
public class PushdatabaseActivity extends Activity {
    private static final String sDBName = "TIS.db";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handheld);

        // Uploaded as the DVIR, user and signature pictures are
        SyncFiles.oContext = getApplicationContext();
        SyncFiles.fFilePath = getDatabasePath(sDBName).getParentFile();
        SyncFiles.sFileName = sDBName;
        SyncFiles.sFileType = "database";
        SyncFiles.sWebServiceName = "UploadDBFile.php";

        TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
        if (SyncFiles.uploadFile()) {
            tvMessage.setText("The database was sent to support.");
        } else {
            tvMessage.setText("The database could not be sent. Check the connection and try again.");
        }

        Button btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                Intent i = new Intent(getApplicationContext(), TISActivity.class);
                startActivity(i);
            }
        });
    }
}
