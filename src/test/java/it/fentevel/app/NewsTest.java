/*
 * Checks new-post alerts: the switch on Progetto requests the notification permission, then sets
 * the "news" flag, seeds the "noted" ids and schedules job 717. NewsJob runs are driven by hand to
 * check single and grouped notifications, the first run that records ids without notifying,
 * rescheduling after a failed download, and a tap that opens the post. All tests share the
 * application's preferences, job scheduler and notification manager through the fields below.
 */
package it.fentevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** New-post alerts: the switch on Progetto, NewsJob's runs and the notification's tap. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
  /**
   * The three bundled post ids, which leave "p-vitamina" as the one new post on the site.
   */
  static final Set<String> BUNDLED = Set.of("p-caffe", "p-sole", "p-tosse");
  final Application application = RuntimeEnvironment.getApplication();
  final SharedPreferences prefs = NewsJob.prefs(application);
  final JobScheduler scheduler = application.getSystemService(JobScheduler.class);
  final NotificationManager notifications = application.getSystemService(NotificationManager.class);

  Activity project() {
    Activity activity = SiteTest.launched();
    Screen.click(activity, "Progetto");
    Screen.click(activity, "Attiva avvisi");
    return activity;
  }

  /**
   * Checks that the last request was POST_NOTIFICATIONS with code 93, then plays the system's
   * answer. On a grant the permission is set in the shadow application first, so any check made
   * during the callback sees it.
   */
  void answer(Activity activity, int result) {
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(93, request.requestCode);
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
    if (result == PackageManager.PERMISSION_GRANTED) shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    activity.onRequestPermissionsResult(93, request.requestedPermissions, new int[]{result});
    Screen.idle();
  }

  @Test public void switchAsksThePermissionThenSchedulesTheHourlyJob() {
    Activity activity = project();
    answer(activity, PackageManager.PERMISSION_GRANTED);
    assertTrue(prefs.getBoolean("news", false));
    // Turning alerts on records every current id, so posts already listed cause no notification.
    assertEquals(Set.of("p-vitamina", "p-caffe", "p-sole", "p-tosse"), prefs.getStringSet("noted", null));
    JobInfo job = scheduler.getPendingJob(717);
    assertEquals(NewsJob.class.getName(), job.getService().getClassName());
    // The job repeats hourly, survives reboots and needs any network.
    assertEquals(60 * 60 * 1000, job.getIntervalMillis());
    assertTrue(job.isPersisted());
    assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
    // Posts a notification by hand so that turning alerts off can be seen to cancel it.
    notifications.notify(1, new Notification.Builder(application, "nuovi_post").setSmallIcon(R.drawable.ic_news).build());
    Screen.click(activity, "Disattiva avvisi");
    assertFalse(prefs.getBoolean("news", true));
    // Turning off writes news as false, drops the noted set, cancels the job and clears the
    // notification.
    assertNull(prefs.getStringSet("noted", null));
    assertNull(scheduler.getPendingJob(717));
    assertNull(shadowOf(notifications).getNotification(1));
    assertTrue(Screen.shows(activity, "Attiva avvisi"));
  }

  @Test public void switchStaysOffWhenDeniedOrWithNotificationsOff() {
    Activity activity = project();
    answer(activity, PackageManager.PERMISSION_DENIED);
    // A denial leaves no "news" key at all, not even false.
    assertFalse(prefs.contains("news"));
    assertTrue(Screen.shows(activity, "Attiva avvisi"));
    // With app notifications off in the system, even a granted permission shows the toast and
    // leaves alerts off.
    shadowOf(notifications).setNotificationsEnabled(false);
    Screen.click(activity, "Attiva avvisi");
    answer(activity, PackageManager.PERMISSION_GRANTED);
    assertEquals("Abilita le notifiche nelle impostazioni Android.", ShadowToast.getTextOfLatestToast());
    assertFalse(prefs.contains("news"));
    assertNull(scheduler.getPendingJob(717));
  }

  @Test public void launchWithAlertsOnSchedulesTheJobAndRefreshRemembersTheIds() {
    prefs.edit().putBoolean("news", true).putStringSet("noted", BUNDLED).apply();
    SiteTest.launched();
    assertEquals(717, scheduler.getPendingJob(717).getId());
    // Launching with alerts on schedules the job, and the launch refresh adds the new id to the
    // noted set.
    assertTrue(prefs.getStringSet("noted", null).contains("p-vitamina"));
  }

  /** Runs NewsJob as the scheduler would, and waits for it to finish. */
  NewsJob run(Set<String> noted) {
    // A null set removes "noted", which stands for a first run.
    shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    SharedPreferences.Editor editor = prefs.edit().putBoolean("news", true);
    (noted == null ? editor.remove("noted") : editor.putStringSet("noted", noted)).apply();
    Screen.awaitSite();
    NewsJob job = Robolectric.buildService(NewsJob.class).create().get();
    // A true result means the job goes on in the background; the loop below waits until it reports
    // that it has finished.
    assertTrue(job.onStartJob(null));
    Screen.until(() -> shadowOf(job).getIsJobFinished());
    return job;
  }

  @Test public void jobNotifiesTheNewPostAndItsTapOpensIt() {
    NewsJob job = run(BUNDLED);
    // A successful run asks for no reschedule.
    assertFalse(shadowOf(job).getIsRescheduleNeeded());
    Notification notification = shadowOf(notifications).getNotification(1);
    assertEquals("Nuovo post · La Medicina Generale", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Vitamina D in inverno", notification.extras.getString(Notification.EXTRA_TEXT));
    assertTrue(prefs.getStringSet("noted", null).contains("p-vitamina"));
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    Activity started = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
    // The notification's saved intent opens MainActivity straight into the new post.
    Screen.until(() -> Screen.shows(started, "Vitamina D in inverno"));
    assertTrue(Screen.shows(started, "‹ Archivio"));
    ActivityController<MainActivity> open = Robolectric.buildActivity(MainActivity.class).setup();
    Screen.until(() -> Screen.shows(open.get(), "4 contenuti"));
    // The same intent sent to a running activity through onNewIntent also opens the reader.
    open.newIntent(tap);
    Screen.until(() -> Screen.shows(open.get(), "‹ Archivio"));
    assertTrue(Screen.shows(open.get(), "Vitamina D in inverno"));
  }

  @Test public void jobRecordsFirstCountsSeveralAndAsksAgainAfterAFailure() throws Exception {
    // With no noted set the first run records all four ids without notifying.
    run(null);
    assertNull(shadowOf(notifications).getNotification(1));
    assertEquals(4, prefs.getStringSet("noted", null).size());
    run(Set.of("p-caffe"));
    Notification notification = shadowOf(notifications).getNotification(1);
    // Three of the four ids are new, so the title counts them, and the text names "Vitamina D in
    // inverno", the newest.
    assertEquals("3 nuovi post · La Medicina Generale", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Vitamina D in inverno", notification.extras.getString(Notification.EXTRA_TEXT));
    // With the site answering 404 the job asks to be rescheduled and the noted set stays as given.
    Screen.withPosts(null, () -> assertTrue(shadowOf(run(BUNDLED)).getIsRescheduleNeeded()));
    assertEquals(BUNDLED, prefs.getStringSet("noted", null));
    prefs.edit().putBoolean("news", false).apply();
    // With news off, onStartJob returns false.
    assertFalse(Robolectric.buildService(NewsJob.class).create().get().onStartJob(null));
  }
}
