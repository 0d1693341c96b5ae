/*
 * Gathers device, locale, app, display and network facts, reading them from the running App.ins
 * instance and Android system services. The identifier helpers share static caches. preloadAdUid
 * fills the advertising info on a background thread. getAdUid falls back to an id cached in shared
 * preferences, or to a fresh random one. getDeviceId and getDevId2 keep their first answer for the
 * life of the process. The version, file-tree and shell-command helpers stand alone, and
 * runCmdInProcess hands its output to a callback on its own thread.
 */
package alib;

import air.pool.App;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.scottyab.rootbeer.RootBeer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Envir
{
    /**
     * Assigned only by the preload thread; while it is null, getAdUid uses the cached or random id
     * instead.
     */
    private static AdvertisingIdClient.Info adInfo;
    /**
     * adUid holds the id getAdUid last returned; preloadAdUid compares against it only once it is
     * non-null, so nothing is rewritten before getAdUid has run.
     */
    private static String adUid,pseudoUid;
    private static String deviceId;
    /**
     * Package-visible cache for getAppVer(); once set, later calls no longer query the package
     * manager.
     */
    static String appVer;
    static public String getISO_639_3166(){//获取用户的 ISO 639
        // Example: an English/United States default locale gives "en-US", and a locale with no
        // country gives "en-".
        Locale loc=Locale.getDefault();
        return (loc.getLanguage().toLowerCase()+'-'+loc.getCountry().toUpperCase());
    }
    public static String getISO_639(){return getISO_639_3166().split("-")[0];}
    /**
     * The split keeps trailing empty pieces, so "en-" yields "" as the country rather than
     * repeating "en".
     */
    public static String getISO_3166(){ return getISO_639_3166().split("-",-1)[getISO_639_3166().split("-",-1).length-1];}

    //是否已安装facebook
    public static boolean isInstalledFacebook(){
        // Only whether the lookup throws matters, not the returned info. Any failure, not only
        // "not found", counts as not installed.
        try {
            App.ins.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
        } catch( Throwable E ){
            return false;
        }
        // we found the package
        return true;
    }

    //判断当前设备是否平板（屏幕对角线不小于7英寸）
    public static boolean isTablet(){
        // Needs App.ins to have a current activity. Pixels over dots per inch give inches on each
        // axis, e.g. 1200x1920 px at 240 dpi is 5 by 8 inches, a diagonal of about 9.43, so it
        // counts as a tablet.
        Display display = App.ins.currentActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        double x = Math.pow(dm.widthPixels/dm.xdpi,2);
        double y = Math.pow(dm.heightPixels/dm.ydpi,2);
        double screenInches = Math.sqrt(x+y);
        return screenInches>=7.0;

    }

    //获得屏幕尺寸
    public static int[]getScreenSize()
    {
        // Uses the system Resources, so no activity or App context is needed.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    //得到屏幕密度
    public static float getScreenDensity(){
        return Resources.getSystem().getDisplayMetrics().density;
    }

    //获取系统名
    public static String getSysName(){
        return "android";
    }

    //获取应用名字
    public static String getAppName(){
        // Stays "unknown" when the lookup or the label conversion throws.
        String appName="unknown";
        try {
            PackageManager packageManager = App.ins.getPackageManager();
            ApplicationInfo ai = packageManager.getApplicationInfo(Envir.getAppPackageName(), 0);
            if (ai != null) {
                // The label is a CharSequence; if it is not a String the cast throws and the catch
                // keeps "unknown".
                appName = (String) packageManager.getApplicationLabel(ai);
            }
        } catch (Throwable t) {}
        return appName;
    }

    //获得包名
    public static String getAppPackageName(){
        return App.ins.getPackageName();
    }

    //获得版本
    public static String getAppVer(){
        // The first call stores the installed version name, and it is not refreshed afterwards.
        if(appVer==null){ appVer=getAppVer(null); }
        return appVer;
    }
    public static String getAppVer(String archiveFilePath){
        // "0" is returned when the package or archive can't be read or carries no version name.
        String ver="0";
        try{
            PackageManager manager=App.ins.getPackageManager();
            PackageInfo info;
            // A null path means the installed app itself; otherwise the APK file at that path is
            // parsed without being installed.
            if(archiveFilePath==null) {
                info=manager.getPackageInfo(App.ins.getPackageName(),0);
            }else{
                info = manager.getPackageArchiveInfo(archiveFilePath,0);
            }
            if(info!=null && info.versionName!=null) ver=info.versionName;
        }catch(Throwable t){
        }
        return ver;
    }
    //获得版本
    public static float getAppVerFloat(){
        return getAppVerFloat(null);
    }

    /**
     * Keeps the first getAdUid result for the whole process, so a preload that finishes later
     * doesn't change the returned id.
     */
    public static String getDeviceId(){
        if(deviceId==null) deviceId= Envir.getAdUid();
        return deviceId;
    }
    public static String getDevId2(){
        // Computed once per process, since getPseudoUid hashes and probes root status on every
        // call.
        if(pseudoUid==null) pseudoUid= Envir.getPseudoUid();
        return pseudoUid;
    }
    public static void preloadAdUid(){
        // getAdvertisingIdInfo blocks and may not be called on the main thread, so it runs on a
        // new thread whose failures are ignored.
        new Thread(new Runnable(){@Override public void run(){
            try {
                adInfo=AdvertisingIdClient.getAdvertisingIdInfo(App.ins);
                // The cache is rewritten only when getAdUid has already produced an id that
                // differs from the fresh advertising id, so the stored value follows the newest
                // id.
                if(adInfo!=null && adUid!=null){
                    String latestAdUid = adInfo.getId();
                    if(!latestAdUid.equals(adUid)){
                        saveCachedAdUid(App.ins, latestAdUid);
                    }
                }
            } catch(Throwable t){
            }}
        }).start();
    }
    public static String getAdUid(){
        // Prefers the loaded advertising id; otherwise the cached value is reused, so the same id
        // survives restarts until the preference file is cleared.
        if(adInfo!=null){
            adUid=adInfo.getId();
        }else{
            adUid =readCachedAdUid(App.ins);
            if(TextUtils.isEmpty(adUid)) {
                // Random ids carry an "R-" prefix, which tells them apart from advertising ids.
                adUid = generateRandomUid();
                saveCachedAdUid(App.ins, adUid);
            }
        }
        return adUid;
    }

    public static String getPseudoUid(){
        // The "H-" prefix survives only when the package lookup below throws.
        String prefix="H-";
        // Build fields are joined with commas; only an empty BRAND is replaced by "".
        String fixedId = Build.MANUFACTURER+","+Build.PRODUCT+","+(TextUtils.isEmpty(Build.BRAND)?"":Build.BRAND)+","+Build.MODEL+","+Build.BOARD;
        String androidIdSerial = Settings.Secure.getString(App.ins.getContentResolver(),Settings.Secure.ANDROID_ID);
        if(TextUtils.isEmpty(androidIdSerial)) androidIdSerial = "";
        String serial=Build.SERIAL;
        if(TextUtils.isEmpty(serial)) serial="";
        String identifier;
        try {
            // Whether this package resolves decides the identifier: the language code plus its
            // last update time when found, the Android id plus serial otherwise.
            PackageInfo info=App.ins.getPackageManager().getPackageInfo("com.android.vending",0);
            identifier = getISO_639()+","+info.lastUpdateTime;
            prefix="";
        }catch (Throwable t){
            identifier = androidIdSerial + serial;
        }
        // The identifier chosen above is used only on a rooted device; otherwise the Android id
        // and serial are used whatever the lookup found.
        String rootInfo = new RootBeer(App.ins).isRootedWithoutBusyBoxCheck()?(fixedId + identifier):(fixedId+androidIdSerial+serial);
        String allInfo = prefix + rootInfo;
        // The joined text is hashed by DataIo.getHexMd5ByString, so the result has a fixed form
        // whatever the device fields hold.
        return DataIo.getHexMd5ByString(allInfo);
    }


    private static String generateRandomUid(){
        return "R-" + UUID.randomUUID().toString();
    }
    private static void saveCachedAdUid(Context context, String value){
        // The file name "cache_1" and the key "value" are shared with readCachedAdUid; changing
        // either loses the stored id.
        final SharedPreferences pref = context.getSharedPreferences("cache_1", Context.MODE_PRIVATE);
        pref.edit().putString("value", value).apply();
    }
    private static String readCachedAdUid(Context context){
        final SharedPreferences pref = context.getSharedPreferences("cache_1", Context.MODE_PRIVATE);
        return pref.getString("value", null);
    }
    //获得版本
    /**
     * Reads the leading "major.minor" number, e.g. 1.6 from "1.6.2", and 0 when there is none.
     */
    public static float getAppVerFloat(String archiveFilePath){
        // The pattern is anchored at the start, so "2.10.5" gives 2.1, the same as "2.1", and
        // "v1.2" gives 0.
        Matcher m=Pattern.compile("^\\d+(\\.\\d+)?").matcher(getAppVer(archiveFilePath));
        return m.find() ? Float.parseFloat(m.group()) : 0;
    }

    //获得时区偏移毫秒数
    public static int getTimeZoneOffsetMs(){
        // The raw offset ignores daylight saving, e.g. UTC+8 gives 28800000.
        return TimeZone.getDefault().getRawOffset();
    }

    //获得目录下文件
    public static Object[] getDirFileList(File file, Boolean getDirs, ArrayList<File> fileList) {
        // A null list starts a new one; recursion passes the same list down, so every level
        // appends into it.
        if(fileList==null){ fileList=new ArrayList<File>(); }
        File[] files = file.listFiles(); //先得到文件夹的所有文件
        if (files != null) {
            for (File _file : files) { //遍历
                // With getDirs true, subdirectories are descended and only files are listed; with
                // false, subdirectories are listed as entries and not entered.
                if ((getDirs==true)&&(_file.isDirectory())) { //如果是文件夹
                    getDirFileList(_file, getDirs, fileList);//递归调用
                } else {
                    fileList.add(_file);
                }
            }
        }
        return fileList.toArray();
    }

    //删除对象树
    public static void deleteTree(File tree){
        // A directory's children are removed first, since File.delete fails on a non-empty
        // directory.
        if(!tree.exists()){ return; }
        if(tree.isDirectory()){
            File[] children=tree.listFiles();
            for(File child : children){
                deleteTree( child);
            }
        }
        tree.delete();
    }

    //获得网络状态(0未联网，否则为网络类型+1，如1为移动网络，2为WIFI)
    public static int getNetworkType(){
        int networkType=0;
        try{
            ConnectivityManager cm = (ConnectivityManager) App.ins.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // ConnectivityManager.TYPE_MOBILE is 0 and TYPE_WIFI is 1, so adding 1 leaves 0 to
            // mean no network.
            if (ni != null&&ni.isAvailable()){
                networkType=ni.getType()+1;
            }
        }catch(Throwable t){
        }
        return networkType;
    }

    public static void runCmdInProcess(final String command, final EnvirCallback callback){
        final Thread thread=new Thread(){@Override public void run(){
            Process p=null;
            try {
                // exec splits the string on whitespace and runs it without a shell, so pipes and
                // redirections are not interpreted.
                p = Runtime.getRuntime().exec(command);
                // The output is read before waiting, so a child with more output than a pipe
                // holds is not left blocked.
                StringBuilder sbOutput = new StringBuilder();
                {
                    String line;
                    BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    // Lines are joined with no separator, and standard output comes before
                    // standard error.
                    while ((line = in.readLine()) != null){ sbOutput.append(line); }
                }
                {
                    String line;
                    BufferedReader in = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                    while ((line = in.readLine()) != null){ sbOutput.append(line); }
                }
                // The callback runs only on exit code 0 and on this worker thread; other outcomes
                // just print a stack trace.
                if(p.waitFor()==0){
                    callback.onRunCmd(command,sbOutput.toString());
                }
            }catch(Throwable t){
                t.printStackTrace();
            }
            // Destroy runs whether or not an exception occurred, releasing the child process.
            if(p!=null)p.destroy();
        }};
        thread.start();
    }
}
