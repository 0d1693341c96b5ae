/*
 * Schedules repeating notification alarms and handles them as a broadcast receiver. start and
 * start2 store their settings in the "timer" and "timer2" preference files, then register a
 * repeating RTC alarm whose PendingIntent carries the timer id 1 or 2. onReceive reads that id
 * back, raises a fire count and posts a notification. Timer 1 always shows its stored message and
 * opens the app. Timer 2 fetches update data on a background thread and notifies only when a newer
 * version is listed.
 */
package alib;

import air.pool.App;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.HashMap;

public class Timer extends BroadcastReceiver{
    public static void start(boolean isOverwriteOld,long ms1970,int repeatIntervalSec,String message){
        final int repeatingTimerId=1;
        // The check uses FLAG_NO_CREATE before anything changes; with isOverwriteOld false, an
        // existing alarm keeps its stored settings.
        boolean isExist=buildAlarmIntent(repeatingTimerId) != null;
        if(!isOverwriteOld && isExist) return;
        //删除
        del(repeatingTimerId);
        //添加
        try{
            SharedPreferences.Editor editor=App.ins.getSharedPreferences("timer",Context.MODE_PRIVATE).edit();
            // Clearing drops keys left by earlier settings, so any key not written now falls back
            // to the defaults in onReceive.
            editor.clear();
            editor.putInt("tid", repeatingTimerId);
            editor.putInt("times",0);
            editor.putLong("now1970ms",ms1970);
            editor.putInt("repeatIntervalSec",repeatIntervalSec);
            editor.putString("message",message);
            editor.putString("title",Envir.getAppName());
            // commit writes synchronously, so the settings are stored before the alarm can fire.
            editor.commit();
            Context cx=App.ins.getApplicationContext();
            Intent intent = new Intent(cx, Timer.class);
            intent.putExtra("tid", repeatingTimerId);
            // The request code equals the timer id, as in buildAlarmIntent; extras play no part in
            // PendingIntent matching, so del finds this intent with a bare one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(cx, repeatingTimerId, intent,0);
            AlarmManager alarmManager = (AlarmManager) cx.getSystemService(Context.ALARM_SERVICE);
            // The first fire comes one interval after ms1970, e.g. ms1970 set to now with 3600 s
            // fires in one hour and then hourly. RTC does not wake the device.
            // repeatIntervalSec*1000 is int arithmetic, so intervals must stay below 2147484
            // seconds.
            alarmManager.setRepeating(AlarmManager.RTC, ms1970+repeatIntervalSec*1000, repeatIntervalSec*1000, pendingIntent);
        }catch(Exception e){
            Patch.trace("Time.start:%s", e.toString());
        }
    }
    public static void start2(boolean isOverwriteOld,long ms1970,int repeatIntervalSec,
                             String message, float curVersion, String updateCheckUrl, String market, int uid){
        final int repeatingTimerId=2;
        boolean isExist=buildAlarmIntent(repeatingTimerId) != null;
        if(!isOverwriteOld && isExist) return;
        //删除
        del(repeatingTimerId);
        //添加
        try{
            SharedPreferences.Editor editor=App.ins.getSharedPreferences("timer2",Context.MODE_PRIVATE).edit();
            editor.clear();
            editor.putInt("tid", repeatingTimerId);
            editor.putInt("times",0);
            editor.putLong("now1970ms",ms1970);
            editor.putInt("repeatIntervalSec",repeatIntervalSec);
            editor.putString("message",message);
            editor.putString("title",Envir.getAppName());
            editor.putFloat("curVersion",curVersion);
            editor.putString("updateCheckUrl",updateCheckUrl);
            // The market name is stored under "chanName" and the uid under "no"; onReceive reads
            // them back by these keys.
            editor.putString("chanName",market);
            editor.putInt("no",uid);
            editor.commit();
            Context cx=App.ins.getApplicationContext();
            Intent intent = new Intent(cx, Timer.class);
            intent.putExtra("tid", repeatingTimerId);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(cx, repeatingTimerId, intent,0);
            AlarmManager alarmManager = (AlarmManager) cx.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setRepeating(AlarmManager.RTC, ms1970+repeatIntervalSec*1000, repeatIntervalSec*1000, pendingIntent);
        }catch(Exception e){
            Patch.trace("Time.start2:%s", e.toString());
        }
    }
    /**
     * Cancels only when a matching alarm exists, and the PendingIntent with it, so a later start
     * no longer finds it.
     */
    public static void del(int tid){
        PendingIntent sender = buildAlarmIntent(tid);
        if(sender!=null) {
            Context cx=App.ins.getApplicationContext();
            AlarmManager alarmManager = (AlarmManager) cx.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(sender);
            sender.cancel();
        }
    }
    private static PendingIntent buildAlarmIntent(int tid){
        Context cx=App.ins.getApplicationContext();
        // FLAG_NO_CREATE returns null when no alarm is set. Matching uses the same component and
        // request code as start.
        return PendingIntent.getBroadcast(cx, tid, new Intent(cx, Timer.class),PendingIntent.FLAG_NO_CREATE);
    }
    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            // Missing extras throw, and the outer catch swallows the error, so nothing is shown.
            final int tid = intent.getExtras().getInt("tid");
            if(tid==1){
                SharedPreferences prefTimer= context.getSharedPreferences("timer", Context.MODE_PRIVATE);
                // The fire count is raised and committed before the notification is posted.
                int times = prefTimer.getInt("times",0) + 1;
                String message = prefTimer.getString("message","");
                String title = prefTimer.getString("title","");
                SharedPreferences.Editor editorTimer=prefTimer.edit();
                editorTimer.putInt("times", times);
                editorTimer.commit();
                String appPackage = context.getPackageName();
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(appPackage);
                // A tap opens the app's launcher activity; using tid as the request code keeps the
                // two timers' PendingIntents apart.
                PendingIntent pendingIntent =  PendingIntent.getActivity(context,tid,launchIntent,0);
                Noter.pushMessage(context,message,title,pendingIntent);
            }else if(tid==2){
                // "timer"+tid gives "timer2", the file start2 writes.
                SharedPreferences prefTimer= context.getSharedPreferences("timer"+tid, Context.MODE_PRIVATE);
                int times = prefTimer.getInt("times",0) + 1;
                String message = prefTimer.getString("message","");
                String title = prefTimer.getString("title","");
                // A missing version defaults to 65535, so no listed version counts as newer.
                float curVersion = prefTimer.getFloat("curVersion",65535);
                String updateCheckUrl = prefTimer.getString("updateCheckUrl","");
                String chanName = prefTimer.getString("chanName","myself");
                int no = prefTimer.getInt("no",0);
                String appPackage = context.getPackageName();
                SharedPreferences.Editor editorTimer=prefTimer.edit();
                editorTimer.putInt("times", times);
                editorTimer.commit();
                // onReceive runs on the main thread, so the network fetch runs on a new thread.
                new Thread(new Runnable() {
                    @Override public void run() {
                        try{
                            // The body goes through DataIo.binToUtf8, decodeBase64 and
                            // jsonStrToObj; a failure at any step lands in the catch, and no
                            // notification appears.
                            byte[] bin=DataIo.urlToBin(updateCheckUrl,false,600,300,1200);
                            String latestFileInfoJson=DataIo.binToUtf8(bin);
                            String latestFileInfo = DataIo.decodeBase64(latestFileInfoJson);
                            Object appUpdateInfo = DataIo.jsonStrToObj(latestFileInfo);
                            if(appUpdateInfo==null) return;
                            HashMap<String,Object> appUpdate = (HashMap<String,Object>)((HashMap<String,Object>)appUpdateInfo).get("appUpdate");
                            // appUpdate.selectors maps channel names to slot indices, and an
                            // unknown channel uses slot 0; e.g. selectors {"myself":1} with
                            // chanName "myself" picks slots[1].
                            Object oSelector = ((HashMap<String,Object>)appUpdate.get("selectors")).get(chanName);
                            int selectIndex = (oSelector!=null)? (Integer)oSelector:0;
                            HashMap<String,Object> slotInfo = (HashMap<String,Object>)(((Object[])appUpdate.get("slots"))[selectIndex]);
                            // appVer must be parsed as a Double for this cast to succeed.
                            float lastVer  =(float)((Double)slotInfo.get("appVer")).doubleValue();
                            // Example: a stored 1.5 against a listed 1.6 notifies; an equal or
                            // lower listed version does nothing.
                            if(curVersion<lastVer) {
                                String url;
                                boolean isInstalled=false;
                                try {
                                    isInstalled = context.getPackageManager().getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES) != null;
                                }catch(Throwable t){}
                                Intent jumpIntent;
                                if(isInstalled==true){
                                    url="market://details?id="+appPackage;
                                    jumpIntent=new Intent();
                                    jumpIntent.setAction(Intent.ACTION_VIEW);
                                    jumpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    jumpIntent.setData(Uri.parse(url));
                                } else {
                                    // Example: ".../$CN/app-{version}.apk" with chanName "abc" and
                                    // version 1.6 becomes ".../abc/app-1.6.apk"; "$NO" takes the
                                    // stored uid.
                                    url=((String)slotInfo.get("downloadUrl")).replace("$NO",""+no).replace("$CN",chanName).replace("{version}",""+lastVer);
                                    jumpIntent=new Intent();
                                    jumpIntent.setAction(Intent.ACTION_VIEW);
                                    jumpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    jumpIntent.setData(Uri.parse(url));
                                }
                                // Each "VER" in the stored message becomes the listed version.
                                String updateMessage = message.replace("VER", String.valueOf(lastVer));
                                PendingIntent pendingIntent =  PendingIntent.getActivity(context,tid,jumpIntent,0);
                                Noter.pushMessage(context,updateMessage,title,pendingIntent);
                            }
                        }catch(Throwable t){
                            t.printStackTrace();
                        }}
                }).start();
            }
        } catch (Exception e) {
        }
    }
}
