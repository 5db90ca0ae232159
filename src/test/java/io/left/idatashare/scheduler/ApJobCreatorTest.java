/*
 * Runs the android-job "APJob" through its alarm path by hand and checks its effects. The test
 * schedules the job a second ahead, takes the alarm's saved intent, hands it to
 * PlatformAlarmReceiver and starts the exact alarm service from the intent that receiver started.
 * It then waits until the only pending APJob is due at the next half hour and expects the hotspot
 * listener to have seen two password reports, each the TOTP code generated now.
 */
package io.left.idatashare.scheduler;

import android.app.AlarmManager;
import android.content.Context;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.v14.PlatformAlarmReceiver;
import com.evernote.android.job.v14.PlatformAlarmServiceExact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.left.idatashare.SharerFixture;
import io.left.idatashare.hotspot.HotspotManager;
import io.left.idatashare.util.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApJobCreatorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The one AP job waiting, as the time it is due at. */
    private static long nextApJob() {
        // Copies the requests into a list; any count other than one gives -1, which is never
        // within a second of a real time, so the wait below keeps polling.
        List<JobRequest> requests = Arrays.asList(JobManager.instance().getAllJobRequestsForTag("APJob")
                .toArray(new JobRequest[0]));
        // The due time is the scheduling moment plus the start offset, in epoch milliseconds.
        return requests.size() != 1 ? -1
                : requests.get(0).getScheduledAt() + requests.get(0).getStartMs();
    }

    @Test
    public void apJobRestartsTheHotspotAndSchedulesTheNextHalfHour() throws Exception {
        SharerFixture.inOneSlot();
        final List<String> passwords = new CopyOnWriteArrayList<>();
        HotspotManager.getInstance(context).setListener(new HotspotManager.HotspotListener() {
            @Override
            public void onPasswordChanged(String password) {
                passwords.add(password);
            }

            @Override
            public void onStateChanged(int state) {
            }
        });
        // Due a second from now; the alarm is then delivered by hand rather than waited for.
        ApJobCreator.scheduleApJob(System.currentTimeMillis() + 1000);
        // the alarm goes off: the system delivers its broadcast and starts android-job's service
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        new PlatformAlarmReceiver().onReceive(context,
                shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent());
        Robolectric.buildService(PlatformAlarmServiceExact.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);

        long next = HalfHourTime.nextHalfHour().getTime();
        // One second of tolerance because the job's due time and this expected time are computed
        // separately.
        SharerFixture.waitFor(() -> Math.abs(nextApJob() - next) < 1000);
        // off and on again, with this slot's password
        String code = AppUtils.generateTotpCode(context);
        // Exactly two password reports, both equal to the code generated at this moment.
        assertEquals(Arrays.asList(code, code), passwords);
    }
}
