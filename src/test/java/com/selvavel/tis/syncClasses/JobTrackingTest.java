/*
 * Checks that JobTracking sends the active job's position on each location fix and only one
 * geofence notice per fence, and that JobClass.read returns the active job with its times. fix
 * hands a fused fix to the service and then joins the new threads the call started, so the sends
 * have finished before the asserts. syncFromServer from MainScreenTest loads driver1's jobs
 * between the no-job and the active-job cases.
 */
package com.selvavel.tis.syncClasses;

import android.app.Application;
import android.location.Location;

import com.selvavel.tis.JobClass;
import com.selvavel.tis.StubServerRule;
import com.selvavel.tis.objects.Jobs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static com.selvavel.tis.activities.MainScreenTest.syncFromServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class JobTrackingTest {
    @Rule public StubServerRule oStub = new StubServerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Hands a fix to the service as the location host would, and waits for the work it starts. */
    private static void fix(JobTracking svc, double lat, double lng) throws InterruptedException {
        Location loc = new Location("fused");
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        // Threads are snapshotted before the call so that only threads started by
        // onLocationChanged are joined; Thread- is the default name prefix of an unnamed Java
        // thread, and each join waits at most 10 seconds.
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        svc.onLocationChanged(loc);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(10000);
        }
    }

    @Test
    public void fixesSendTheActiveJobsPositionAndOneNoticePerFence() throws Exception {
        JobTracking svc = Robolectric.buildService(JobTracking.class).create().get();
        fix(svc, 33.70, -118.30);
        // Before any jobs are synced there is no active job, so the fix sends nothing.
        assertEquals(0, oStub.oServer.tracking.size());

        syncFromServer("driver1", false);
        fix(svc, 33.70, -118.30);
        Map<String, String> sent = oStub.oServer.tracking.get(0);
        // J1002 is expected as the active job, and the fix comes back as locid1 and logid2, with
        // 33.70 printed as 33.7.
        assertEquals("driver1 J1002 4 33.7 -118.3", sent.get("userid") + " " + sent.get("jobNum") + " " + sent.get("jobStatus")
                + " " + sent.get("locid1") + " " + sent.get("logid2"));
        assertEquals(0, oStub.oServer.geofenceNotices.size());

        // J1002's pickup is 33.7545,-118.2165; a fix about 60 m away is inside, twice
        fix(svc, 33.7550, -118.2167);
        fix(svc, 33.7549, -118.2166);
        // Each of the three fixes since the sync is tracked, but the two inside the pickup fence
        // give a single notice.
        assertEquals(3, oStub.oServer.tracking.size());
        assertEquals(1, oStub.oServer.geofenceNotices.size());
        Map<String, String> notice = oStub.oServer.geofenceNotices.get(0);
        assertEquals("driver1 J1002 pickup", notice.get("userid") + " " + notice.get("jobNum") + " " + notice.get("fence"));

        // then the delivery fence
        fix(svc, 34.0336, -118.2331);
        // A fix at the delivery point adds the second notice.
        assertEquals(2, oStub.oServer.geofenceNotices.size());
        assertEquals("delivery", oStub.oServer.geofenceNotices.get(1).get("fence"));
    }

    @Test
    public void jobClassReadGivesTheActiveJobWithItsStoredTimes() throws Exception {
        JobClass jobs = new JobClass();
        jobs.oContext = app;
        // With no synced jobs, read returns a Jobs whose job_num is null rather than returning
        // null itself.
        assertNull(jobs.read().job_num);
        syncFromServer("driver1", false);
        Jobs active = jobs.read();
        Map<String, String> job = oStub.oServer.jobs.get(1);
        // Entry 1 of the server's jobs is expected to be job 102, J1002, and its three times must
        // come back unchanged from the local store.
        assertEquals("102 J1002 " + job.get("date_time") + " " + job.get("pickup_date_time") + " " + job.get("delivery_date_time"),
                active.job_id + " " + active.job_num + " " + active.date_time + " " + active.pickup_date_time + " " + active.delivery_date_time);
    }
}
