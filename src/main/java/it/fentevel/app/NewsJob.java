/*
 * Periodically checks the site for new posts and notifies the user, while the "news" preference is
 * on. schedule registers an hourly persisted job; each run records the ids of the current catalog
 * in "noted" and, on later runs, posts one notification for the ids not seen before. disable
 * clears the preference, the recorded ids, the job and the notification together, so a later
 * enable starts again without notifying.
 */
package it.fentevel.app;

import android.os.Build;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class NewsJob extends android.app.job.JobService {
  private static final int JOB=717;private static final String CHANNEL="nuovi_post";
  private final java.util.concurrent.ExecutorService worker=java.util.concurrent.Executors.newSingleThreadExecutor();
  private java.util.concurrent.Future<?> running;
  static android.content.SharedPreferences prefs(android.content.Context context){return context.getSharedPreferences("lettore",MODE_PRIVATE);}
  static void schedule(android.content.Context context){
    // A second schedule with the same job id replaces the earlier one instead of adding another.
    android.app.job.JobInfo request=new android.app.job.JobInfo.Builder(JOB,new android.content.ComponentName(context,NewsJob.class))
      .setRequiredNetworkType(android.app.job.JobInfo.NETWORK_TYPE_ANY).setPeriodic(java.util.concurrent.TimeUnit.HOURS.toMillis(1)).setPersisted(true).build();
    context.getSystemService(android.app.job.JobScheduler.class).schedule(request);
  }
  static void disable(android.content.Context context){
    prefs(context).edit().putBoolean("news",false).remove("noted").apply();
    context.getSystemService(android.app.job.JobScheduler.class).cancel(JOB);
    context.getSystemService(android.app.NotificationManager.class).cancel(1);
  }
  static void remember(android.content.Context context,List<Catalog> posts){
    Set<String>ids=new HashSet<>();for(Catalog post:posts)ids.add(post.id);
    prefs(context).edit().putStringSet("noted",ids).apply();
  }
  public boolean onStartJob(android.app.job.JobParameters parameters){
    if(!prefs(this).getBoolean("news",false))return false;
    // Returning true below keeps the job running until jobFinished is called from this worker.
    running=worker.submit(()->{
      boolean retry=false;
      // The recorded ids are read before refresh, so the comparison is against the previous run's
      // catalog.
      try{Set<String>known=prefs(this).getStringSet("noted",null);List<Catalog>posts=Catalog.refresh(this);
        if(Thread.currentThread().isInterrupted()||!prefs(this).getBoolean("news",false))return;
        // Only notify once a previous set of posts has been recorded
        if(known!=null&&!known.isEmpty()){Catalog newest=null;int count=0;
          // posts is sorted newest first, so the first unknown post is the newest; count totals
          // all unknown ones.
          for(Catalog post:posts)if(!known.contains(post.id)){if(newest==null)newest=post;count++;}
          if(newest!=null)notifyNew(newest,count);}
        remember(this,posts);
      }catch(Exception ignored){retry=true;}finally{if(!Thread.currentThread().isInterrupted())jobFinished(parameters,retry);}
    });
    return true;
  }
  private void notifyNew(Catalog item,int total){
    android.app.NotificationManager manager=getSystemService(android.app.NotificationManager.class);
    manager.createNotificationChannel(new android.app.NotificationChannel(CHANNEL,"Nuovi post",android.app.NotificationManager.IMPORTANCE_DEFAULT));
    // Nothing is shown if the user turned notifications off or, from API 33, has not granted the
    // notification permission.
    if(!manager.areNotificationsEnabled())return;
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)!=android.content.pm.PackageManager.PERMISSION_GRANTED)return;
    android.content.Intent intent=new android.content.Intent(this,MainActivity.class).putExtra("post_id",item.id).addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP|android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, refreshing its post_id
    // each time.
    android.app.PendingIntent action=android.app.PendingIntent.getActivity(this,0,intent,android.app.PendingIntent.FLAG_IMMUTABLE|android.app.PendingIntent.FLAG_UPDATE_CURRENT);
    // For example, three new posts give "3 nuovi post".
    String heading=total==1?"Nuovo post":total+" nuovi post";
    // Notification id 1 is the one disable cancels.
    manager.notify(1,new android.app.Notification.Builder(this,CHANNEL).setSmallIcon(R.drawable.ic_news).setContentTitle(heading+" · La Medicina Generale")
      .setContentText(item.title).setStyle(new android.app.Notification.BigTextStyle().bigText(item.title)).setContentIntent(action).setAutoCancel(true).build());
  }
  public boolean onStopJob(android.app.job.JobParameters parameters){
    // cancel(true) interrupts the worker, and returning true asks for the job to be rescheduled.
    if(running!=null)running.cancel(true);return true;
  }
  public void onDestroy(){worker.shutdownNow();super.onDestroy();}
}
