/*
 * Runs the launch screen. It loads a remote or saved configuration, may offer an app update, sets
 * up purchase, timers and ads, fetches and unpacks native-library and asset archives, and then
 * starts MainViewCocos. Three config loader threads race under confLock, and the first one to
 * store _g.conf calls applyConfUpdate. That method either shows an update dialog or calls
 * runInitSteps. From there control passes through checkSoUpdate, loadSoFile, loadIsoAssets,
 * loadRemoteIsoUpdates, the progressUpdater poll, finishInit, the ad wait and enterMainView.
 * One-shot flags such as updateShown, isoLoadStarted, initFinished and mainEntered guard these
 * stages against being entered again by other threads or retries.
 */
package ex.view;

import air.pool.App;
import air.pool.R;

import alib.CsvTable;
import alib.DataIo;
import alib.DataIoListener;
import alib.Envir;
import alib.Language;
import alib.Patch;
import alib.Timer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.TextView;

import com.game.plugin.protocol;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.ad.AdGAD;
import app.ad.AdGDT;

import ex.S;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

import utils.gamebox.req.ProtocolBase;

public class BootView extends MyActivity {
  public TextView _textError;
  public TextView _textLogo;
  public TextView _textPrompt;
  public TextView _textStep;
  /**
   * Serializes two check-and-set steps: the config loaders' check of _g.conf, and enterMainView's
   * check of mainEntered.
   */
  ReentrantLock confLock = new ReentrantLock();
  private BootViewUiHandler uiHandler;
  /**
   * Counts local loads that found no saved config. The first such miss runs loadConfig again;
   * later misses fall back to the bundled asset.
   */
  int initRetryCount = 0;
  /**
   * Delay before the local loader starts, and also the threshold past which a remote config that
   * still succeeds is reported as overtime. With the remote delays of 1 ms and 500 ms, the local
   * loader runs last at 1200 ms.
   */
  int remoteConfTimeoutMs = 1200;
  /**
   * Set by initAds from the ad config. adWaitRunnable waits at most maxPreLoadMs/100 ticks of 100
   * ms for the launch ad, so 3000 gives 30 ticks.
   */
  int maxPreLoadMs = 0;
  /**
   * Time budget for remote asset downloads, taken from the matching isoUpdates entry. It stays 0
   * when no entry matches.
   */
  int preLoadMs = 0;
  /**
   * Reset when loadRemoteIsoUpdates starts, so progressUpdater measures its budget from that
   * point.
   */
  long startTimeMs;
  /**
   * Set when a denied permission sends the user to app settings, so that onResume starts the main
   * view when the user returns.
   */
  boolean startMainOnResume = false;
  private boolean exitStatReported = false;
  /**
   * The appUpdate slot chosen by applyConfUpdate. handleUpdateChoice reads it again for its type
   * bits and openUrl.
   */
  HashMap selectedSlot;
  File apkFile;
  boolean updateShown = false;
  /**
   * Extraction target for iso archives. It is assigned on the loader thread in loadIsoAssets and
   * reused later by progressUpdater.
   */
  File isoDir;
  boolean isoLoadStarted = false;
  /**
   * One entry per remote file, in download order. A value from 0 to below 1 means downloading, 1
   * means done and -1 means failed. The index is passed as the download tag, so callbacks on
   * download threads can update their own slot.
   */
  List<Double> preloadProgress = Collections.synchronizedList(new ArrayList<>());
  /**
   * Runs parallel to preloadProgress and holds the finished file for each slot, or null until that
   * download completes.
   */
  List<File> preloadFiles = Collections.synchronizedList(new ArrayList<>());

  /**
   * Callbacks run on the thread started by downloadFile, not on the UI thread. A null file in
   * onComplete marks a failure, and info then carries the message.
   */
  static public interface DownloadListener { void onComplete(Object tag, File file, String md5, String info); void onProgress(Object tag, int size, int read, double progress); }

  /**
   * Polled every 100 ms on uiHandler until every preload slot is settled or the preLoadMs budget
   * runs out. Either way it ends by calling finishInit.
   */
  Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      ArrayList<String> texts = new ArrayList<>();
      double elapsedMs = (System.currentTimeMillis() - startTimeMs);
      // Elapsed time as a fraction of the budget, capped at 1. For example, 1500 ms into a 3000 ms
      // budget gives 0.5.
      double timeProgress = (elapsedMs / preLoadMs); if (timeProgress > 1) { timeProgress = 1; }
      int loadedCount = 0; boolean fatalError = false;
      for (int i = 0; i < preloadProgress.size(); ++i) {
        double progress = preloadProgress.get(i);
        // Failed downloads count as settled so the poll does not wait on them, but any failure
        // blocks the unzip step below.
        if (progress >= 1) { loadedCount++; } else if (progress < 0) { loadedCount++; fatalError = true; texts.add("load fail!"); } else {
          // A slow download is shown at no less than the time fraction. With 0.3 real progress at
          // 0.5 time, the text reads load:50.00%.
          if (progress < timeProgress) { progress = timeProgress; }
          texts.add(String.format(Locale.US, "load:%.2f%%", progress * 100)); } }
      uiHandler.updateBy(4, TextUtils.join("\n", texts));
      // Stops polling once elapsed time reaches preLoadMs, even if some downloads are still
      // running. Those files are not unzipped by this poll.
      if (loadedCount != preloadProgress.size()) {
        if (elapsedMs < preLoadMs) { uiHandler.postDelayed(this, 100); } else { finishInit(); }
      } else {
        // Files are unzipped only when no slot failed. Each success writes the file's MD5 to a
        // .unzipped marker, which loadRemoteIsoUpdates checks to skip the file on a later launch.
        if (!fatalError) {
          for (File file : preloadFiles) {
            if (unzip(file, isoDir)) {
              DataIo.utf8ToFile(DataIo.getHexMd5ByFile(file), new File(file.getAbsolutePath() + ".unzipped")); } } }
        finishInit(); } } };

  volatile boolean initFinished = false;

  /**
   * Reached from progressUpdater or directly from loadRemoteIsoUpdates. The initFinished flag
   * makes any later call return at once.
   */
  void finishInit() {
    if (initFinished) {
      return; } else { initFinished = true; }
    Patch.trace("[initFinish]");
    this.runOnUiThread(new Runnable() { @Override public void run() {
      uiHandler.updateBy(3, "\u25CF\u25CF\u25CF\u25CF\u25CB");
      elapsedTicks = 0; showElapsed = true;
      // Skips the ad wait in QP mode, when isAd0 is set, or when the ad controller does not allow
      // the launch ad. Otherwise it polls for the ad every 100 ms.
      if (_g.isQPMode || _g.isAd0 || !_g.ad.isAllow(_g.launchAdName)) {
        enterMainView(); } else {
        uiHandler.postDelayed(adWaitRunnable, 100); } } }); }

  //*/sub-func::ad
  int adWaitTicks = 0;

  /**
   * Returns without entering if there is no ad controller. Otherwise it enters as soon as the
   * launch ad is loaded, or after maxPreLoadMs/100 polls.
   */
  private final Runnable adWaitRunnable = new Runnable() { @Override public void run() {
    if (_g.ad == null) { return; }
    if (_g.ad.getLoaded(_g.launchAdName)) {
      enterMainView();
    } else if (adWaitTicks < (maxPreLoadMs / 100)) {
      adWaitTicks += 1;
      uiHandler.postDelayed(this, 100);
    } else {
      enterMainView(); } } };

  //*/sub-func::enter-views
  volatile boolean mainEntered = false;

  /**
   * Both the ad wait and finishInit can reach this method. The check-and-set under confLock lets
   * only the first caller start MainViewCocos. Setting mainEntered also stops the elapsed-time
   * animation.
   */
  void enterMainView() {
    confLock.lock();
    if (mainEntered) {
      confLock.unlock(); return; }
    mainEntered = true;
    confLock.unlock();
    Patch.trace("[enterMainView]");
    uiHandler.updateBy(3, "\u25CF\u25CF\u25CF\u25CF\u25CF");
    _textPrompt.setText("");
    _textError.setText("");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      startMainView();
    } else {
      startMainView(); } }

  void startMainView() {
    startActivity(new Intent(this, MainViewCocos.class)); }

  //*/sub-func::fast-ani
  private int elapsedTicks = 0; private boolean showElapsed = true;

  /**
   * A self-reposting 100 ms tick on the UI thread that shows elapsed seconds while showElapsed is
   * set. It stops once mainEntered becomes true.
   */
  public void startInitAni() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mainEntered) { return; }
        if (showElapsed) {
          // elapsedTicks counts 100 ms ticks, so 25 ticks shows ~2.5s. Download stages reset the
          // count and hide the text, and finishInit shows it again from zero.
          _textPrompt.setText("~" + (float)(elapsedTicks * 100) / 1000 + "s");
          elapsedTicks++; }
        uiHandler.postDelayed(this, 100); } }); }

  //*/sub-func::app-view. etc
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    protocol.r(this); super.onCreate(savedInstanceState);
    setContentView(R.layout.view_boot);

    Patch.trace("BootView-onCreate:%f", Envir.getScreenDensity());
    // Without the App instance the activity cannot reach its shared state, so it closes and exits
    // the process.
    if (App.ins == null) {
      this.finish();
      System.exit(0);
      return; }
    App.ins.addActivity(this);
    _g = App.ins.g;
    uiHandler = new BootViewUiHandler(this);

    Language.Init(CsvTable.New(DataIo.assetToUtf8("app_language_support.csv")), CsvTable.New(DataIo.assetToUtf8("app_language_strings.csv")), null);
    try {
      // The asset text is parsed as JSON to initialise _g. Clearing conf afterwards makes
      // loadConfig proceed instead of returning early.
      _g.Init((HashMap) DataIo.jsonStrToObj(DataIo.assetToUtf8("app_logo.png")));
      _g.conf = null;
    } catch (Throwable e) { Patch.trace("onCreate:%s", e.toString()); }

    _textLogo = findViewById(R.id._textLogo);
    _textStep = findViewById(R.id._textStep);
    _textPrompt = findViewById(R.id._textPrompt);
    _textError = findViewById(R.id._textError);
    _textStep.setText("\u25CB\u25CB\u25CB\u25CB\u25CB");
    _textPrompt.setText("");
    _textError.setText("");
    _textLogo.setText(Envir.getAppName());

    _g.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    _g.startMs = System.currentTimeMillis();
    // runTimes counts launches in the boot preferences. _g.runTimes gets the count from before
    // this launch, so the first launch sees 0. Later stages gate the launch ad, iso updates and
    // permission handling on this count.
    SharedPreferences prefs = getSharedPreferences("boot", MODE_PRIVATE);
    int runTimes = prefs.getInt("runTimes", 0);
    _g.isAd0 = prefs.getBoolean("isAd0", false);
    _g.runTimes = runTimes;
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("runTimes", runTimes + 1); editor.apply();

    Envir.preloadAdUid();

    // Old version directories are removed before the config load, which then reads and writes
    // under the current version directory.
    deleteOldVersions();
    loadConfig();
    startInitAni(); }

  @Override
  protected void onStart() {
    ProtocolBase.postRequest(this);
    super.onStart(); Patch.trace("BootView-onStart"); }

  @Override
  protected void onStop() {
    super.onStop();
    if (!exitStatReported) {
      exitStatReported = true;
      _g.noDie("bootView", "app_exit", "onStop", System.currentTimeMillis() - _g.startMs); }
    Patch.trace("BootView-onStop"); }

  @Override
  protected void onResume() {
    super.onResume(); Patch.trace("BootView-onResume");
    if (startMainOnResume) {
      startMainView(); } }

  @Override
  protected void onPause() { super.onPause(); Patch.trace("BootView-onPause"); }

  /**
   * Deletes every entry in __ver_ctrl__ whose name differs from the current app version. This
   * drops saved configs, copied archives and their .unzipped markers from earlier versions.
   */
  void deleteOldVersions() {
    File cacheDir = new File(String.format("%s/%s", _g.PATH_DATA, "__ver_ctrl__"));
    for (Object item_obj : Envir.getDirFileList(cacheDir, false, null)) {
      File item = (File) item_obj;
      if (!item.getName().equals(Envir.getAppVer())) {
        Envir.deleteTree(item); } } }

  /**
   * Starts three racing loaders: remote URL A after 1 ms, remote URL B after 500 ms, and the local
   * loader after remoteConfTimeoutMs. The first to store _g.conf wins, and the others return when
   * they see it set. The local loader runs this again on a first miss, or after deleting an
   * unreadable saved file.
   */
  void loadConfig() {
    if (_g.conf != null) { return; }

    Thread thread = new Thread(new RemoteConfLoader(_g.getRemoteConfUrlA(), 1));
    thread.start();

    thread = new Thread(new RemoteConfLoader(_g.getRemoteConfUrlB(), 500));
    thread.start();

    thread = new Thread(new LocalConfLoader(remoteConfTimeoutMs));
    thread.start(); }

  /**
   * Fetches a Base64-encoded JSON config from one URL. It accepts the config only if its
   * versionName equals the confVer in _g.boot.
   */
  class RemoteConfLoader implements Runnable {
    private double delayMs; private String url;
    RemoteConfLoader(String urlArg, double delayMsArg) { url = urlArg; delayMs = delayMsArg; }
    public void run() {
      boolean locked = false;
      try {
        Thread.sleep((long) delayMs);
        Patch.trace("[CONF REMOTE] %s", url);
        // Checked before the network call so no work is done once another loader has won. It is
        // checked again under the lock, because a winner may appear during the download.
        if (_g.conf != null) { return; }
        String buf = DataIo.binToUtf8(DataIo.urlToBin(url, false, 900, 900, 1800));
        Object conf_obj = DataIo.jsonStrToObj(DataIo.decodeBase64(buf));
        if (conf_obj == null) { return; }
        HashMap conf_map = (HashMap) conf_obj;
        if (!conf_map.containsKey("versionName")) { return; }
        if (!conf_map.get("versionName").equals(_g.boot.get("confVer"))) { return; }

        // A late success is still applied, but it is reported with the network type and with the
        // URL's parameter values stripped by tinyUrl.
        long timePassed = System.currentTimeMillis() - _g.startMs;
        if (timePassed > remoteConfTimeoutMs) {
          _g.noDie("bootView", "initRemoteConfBy_overtime", Envir.getNetworkType() + " | " + tinyUrl(url), timePassed); }

        confLock.lock();
        locked = true;
        if (_g.conf != null) { return; }
        _g.conf = conf_map;
        // The raw encoded response is saved under the current version, so a later launch's local
        // loader can use it.
        File confFile = new File(String.format("%s/%s/%s/app_conf.json", _g.PATH_DATA, "__ver_ctrl__", Envir.getAppVer()));
        DataIo.utf8ToFile(buf, confFile);
        Patch.trace("[CONF REMOTE-OK] %s", url);
        applyConfUpdate(true);
      } catch (Throwable e) {
        Patch.trace("[CONF REMOTE-FAIL] %s, %d, %s", e.toString(), System.currentTimeMillis() - _g.startMs, url);
        // Failures are reported only when a network is available. With no network they are only
        // traced.
        if (Envir.getNetworkType() != 0) {
          _g.noDie("bootView", "initRemoteConfBy_throw" + Envir.getNetworkType(), e.toString() + " | " + tinyUrl(url), System.currentTimeMillis() - _g.startMs); }
      } finally {
        // only release the lock if this loader took it
        if (locked && confLock.isLocked()) {
          confLock.unlock(); } } } }

  /**
   * Fallback loader that chooses between the saved config and the one bundled in assets. It holds
   * confLock for the whole choice.
   */
  class LocalConfLoader implements Runnable {
    private double delayMs;
    LocalConfLoader(double delayMsArgs) { delayMs = delayMsArgs; }
    public void run() {
      File confFile = new File(String.format("%s/%s/%s/app_conf.json", _g.PATH_DATA, "__ver_ctrl__", Envir.getAppVer()));
      try {
        Thread.sleep((long) delayMs);

        confLock.lock();
        if (_g.conf != null) { return; }

        String buf;
        // With no saved file, the first miss posts a loadConfig retry to the UI thread and shows
        // the retry count in _textError. The second and later misses use the bundled asset.
        if (!confFile.exists()) {
          int networkType = Envir.getNetworkType();
          initRetryCount++;
          if (initRetryCount <= 1) {
            runOnUiThread(new Runnable() { @Override public void run() {
              Patch.trace("[reloadInitConf]");
              if (initRetryCount <= 3) {
                _g.noDie("bootView", ("reloadInitConf_" + initRetryCount), String.valueOf(networkType), 0); }
              _textError.setText(String.format(Locale.getDefault(), "%s(%d)", Language.id(13), initRetryCount));
              loadConfig(); } });
            return; } else {
            buf = DataIo.assetToUtf8("app_conf.json");
            Patch.trace("[CONF LOCAL-ASSET-1]"); }
        } else {
          buf = DataIo.assetToUtf8("app_conf.json").replaceAll("\\r|\\n", "");
          // Parses each config's versionName as an integer for the comparison below. A non-numeric
          // value throws and ends up in the catch.
          int appVer = Integer.parseInt((String)((HashMap)DataIo.jsonStrToObj(DataIo.decodeBase64(buf.replaceAll("\\r|\\n", "")))).get("versionName"));
          String buf2 = DataIo.fileToUtf8(confFile).replaceAll("\\r|\\n", "");
          int appVer2 = Integer.parseInt((String)((HashMap)DataIo.jsonStrToObj(DataIo.decodeBase64(buf2.replaceAll("\\r|\\n", "")))).get("versionName"));
          // the bundled conf wins only if it is newer than the saved one
          if (appVer <= appVer2) {
            // For example, bundled 13 against saved 12 keeps the bundled text, while 12 against 12
            // keeps the saved one.
            buf = buf2; }
          Patch.trace("[CONF LOCAL-LAST-2]"); }

        Object conf_obj = DataIo.jsonStrToObj(DataIo.decodeBase64(buf.replaceAll("\\r|\\n", "")));
        _g.conf = (HashMap) conf_obj;
        // applyConfUpdate is called while confLock is still held; the finally block releases the
        // lock.
        applyConfUpdate(false);
      } catch (Throwable e) { e.printStackTrace();
        _g.noDie("bootView", "initLocalConf_throw", e.toString(), 0);
        // a saved conf that cannot be read is dropped once, and the load runs again without it
        if (confFile.delete()) {
          runOnUiThread(new Runnable() { @Override public void run() { loadConfig(); } }); }
      } finally { confLock.unlock(); } } }

  //*/sub-func::seq

  void applyConfUpdate(boolean remote) {
    // Runs at most once per activity, triggered by the first loader that stores a config. The work
    // moves to the UI thread because it may show a dialog.
    if (updateShown) { return; }
    if (_g.conf == null) { return; }
    updateShown = true;
    uiHandler.updateBy(3, "\u25CF\u25CB\u25CB\u25CB\u25CB");
    runOnUiThread(new Runnable() { @Override public void run() {

      // resolve update info
      Object updateSeq = _g.conf.get("appUpdate");
      HashMap<String, Object> updateSeq_m = (HashMap<String, Object>) updateSeq;
      // The slot index lookup tries the channel-country key first, then the channel alone, then
      // falls back to slot 0. For example, if getChanName gives ab and getISO_3166 gives US, the
      // keys tried are ab-US and then ab.
      Integer sequenceIndex = (Integer) ((HashMap<String, Object>) updateSeq_m.get("selectors")).get(String.format("%s-%s", _g.getChanName(), Envir.getISO_3166()));
      if (sequenceIndex == null) {
        sequenceIndex = (Integer) ((HashMap<String, Object>) updateSeq_m.get("selectors")).get(String.format("%s", _g.getChanName())); }
      if (sequenceIndex == null) {
        sequenceIndex = 0; }
      Object[] items_os = (Object[]) updateSeq_m.get("slots");

      // resolve tag obj
      HashMap tag_m = (HashMap) items_os[sequenceIndex];
      selectedSlot = tag_m;

      // resolve selected updator
      String downloadUrl = (String) tag_m.get("downloadUrl"); // type bits: 1 market, 2 open url, 4 downloaded apk, 8 stop on decline
      String downloadMd5 = (String) tag_m.get("md5");
      downloadMd5 = downloadMd5.toLowerCase();
      downloadUrl = downloadUrl.replace("{appVer}", "" + (Double) tag_m.get("appVer"));
      downloadUrl = _g.convertUrlVar(downloadUrl);
      float minAppVer = (float) (double) (Double) tag_m.get("appVer");
      float appVer = Envir.getAppVerFloat();
      // An update is offered only when the installed version is below the slot's appVer. Otherwise
      // the boot goes straight on to runInitSteps.
      if (appVer < minAppVer) {
        String prompt = null;
        int flags = (Integer)tag_m.get("type");
        // For the downloaded-APK type, a cached APK newer than the installed app gets the install
        // prompt. Otherwise the APK is fetched in the background with no prompt, and the boot
        // continues.
        if ((flags & 4) != 0) {
          apkFile = new File(_g.PATH_CACHE, "app_update.apk");
          if (apkFile.exists() && (Envir.getAppVerFloat(apkFile.getAbsolutePath()) > appVer)) {
            prompt = String.format(Locale.getDefault(), "%s(%.2f)\r\n%s", Language.id(16), minAppVer, Language.id(5));
          } else {
            apkFile.delete();
            downloadFile(null, downloadUrl, apkFile, downloadMd5, new DownloadListener() { @Override public void onComplete(Object tag, File file, String md5, String info) {
              Patch.trace("initStep2_app_download_completed:%s", info);
              if (file != null) { file.setReadable(true, false); }
            } @Override public void onProgress(Object tag, int size, int read, double progress) {
            } }); } } else {
          prompt = String.format(Locale.getDefault(), "%s %.2f %s %.2f\r\n%s", Language.id(6), appVer, Language.id(7), minAppVer, Language.id(5)); }

        // The dialog cannot be dismissed without a choice, and the return keeps runInitSteps from
        // running until handleUpdateChoice decides.
        if (prompt != null) { new AlertDialog.Builder(App.ins.currentActivity)
          .setMessage(prompt)
          .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              handleUpdateChoice(false); } })
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              handleUpdateChoice(true); } })
          .setCancelable(false)
          .create().show();
          return; } }
      runInitSteps(); } }); }

  /**
   * Acts on the selected slot's type bits. Declining continues the boot unless bit 8 is set.
   * Accepting tries the store, then the URL, then the APK install, and each launch that starts
   * clears flags so the later branches are skipped. If nothing could be launched, flags stay
   * non-zero and the boot continues; otherwise the boot halts on the Language.id(9) prompt.
   */
  void handleUpdateChoice(boolean yes) {
    int flags = (Integer)selectedSlot.get("type");
    if (!yes) {
      if ((flags & 8) != 0) {
        // Setting mainEntered stops the elapsed-time animation and blocks enterMainView, so the
        // app stays on this screen.
        showElapsed = false; mainEntered = true; uiHandler.updateBy(3, "");
        _textPrompt.setText(Language.id(9));
      } else {
        runInitSteps(); }
      return; }
    try {
      // Needs the store package to be installed. If getPackageInfo throws because it is missing,
      // the catch leaves flags unchanged, so the URL or APK branch can still run. For example,
      // type 3 with the store present opens only the store; without the store it opens the URL.
      if ((flags & 1) != 0) { // isGooglePlay
        if ((getPackageManager().getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES) != null)) {
          String dataUri = "market://details?id=" + Envir.getAppPackageName();
          Intent intent = new Intent();
          intent.setAction(Intent.ACTION_VIEW);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.setData(Uri.parse(dataUri));
          App.ins.startActivity(intent);
          flags = 0; } } } catch (Throwable e) { }
    if ((flags & 2) != 0) {
      String url = (String) selectedSlot.get("openUrl");
      url = _g.convertUrlVar(url);
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setData(Uri.parse(url));
      App.ins.startActivity(intent);
      flags = 0; }
    if ((flags & 4) != 0) {
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // From Android N on, the APK is shared through the FileProvider authority instead of a
        // file URI. Read access comes from the intent flag.
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            ? FileProvider.getUriForFile(App.ins, "air.pool.billiards.v1d.fileProvider", apkFile)
            : Uri.fromFile(apkFile);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        App.ins.startActivity(intent);
        flags = 0;
      } catch (Throwable e) { } }
    // For example, type 9 with no store installed leaves flags at 9, so the boot continues. Type 1
    // with the store opened leaves flags at 0, so the boot stops here.
    if (flags != 0) {
      runInitSteps(); return; }
    showElapsed = false;
    mainEntered = true;
    uiHandler.updateBy(3, "");
    _textPrompt.setText(Language.id(9)); }

  /**
   * Covers the steps after the update check: module setup, then the native library check, which
   * leads on to asset loading.
   */
  void runInitSteps() {
    uiHandler.updateBy(3, "\u25CF\u25CF\u25CB\u25CB\u25CB");
    runOnUiThread(new Runnable() { @Override public void run() {
      initModules();
      checkSoUpdate(); } }); }

  /**
   * The order matters here. initAds must run before checkFakeVersion, which uses _g.ad and
   * _g.launchAdName.
   */
  void initModules() {
    initPurchase();
    initStatIds();
    initTimers();
    initAds();
    checkFakeVersion(); }

  /**
   * Skipped when the config has no purchaseReceipt. Otherwise it passes that entry's url and sec
   * to S.init.
   */
  void initPurchase() {
    Object obj = _g.conf.get("purchaseReceipt"); if (obj == null) { return; }
    HashMap<String, Object> map = (HashMap<String, Object>) obj;
    S.init((String)map.get("url"), (int)map.get("sec")); }

  void initStatIds() {
    Object obj = _g.conf.get("statIds");
    Object[] array = (Object[])obj;
    }

  /**
   * Each config array's second element is cast to an int and passed to Timer.start or
   * Timer.start2, together with the current time and a localized message.
   */
  void initTimers() {
    Object longNoSeeObj = _g.conf.get("longTimeNoSee");
    Object[] longNoSee_os = (Object[]) longNoSeeObj;
    String msg = String.format(Locale.getDefault(), "%s(%s)", Language.id(3), Language.id(4));
    Timer.start(true, new Date().getTime(), (int)longNoSee_os[1], msg);
    Object updateAlarmPushObj = _g.conf.get("updateAlarmPush");
    Object[] updateAlarm_os = (Object[]) updateAlarmPushObj;
    String msg2 = String.format(Locale.getDefault(), "%s VER(%s)", Language.id(14), Language.id(15));
    Timer.start2(true, new Date().getTime(), (int)updateAlarm_os[1], msg2
        ,Envir.getAppVerFloat(), _g.getRemoteConfUrlA(), _g.getChanName(), _g.getAppNo()); }

  /**
   * Chooses an ad slot with the same lookup as the update slots (channel-country, then channel,
   * then 0), but using the selectors46 map.
   */
  void initAds() {
    // select slot
    Object obj = _g.conf.get("ad");
    HashMap<String, Object> seq_m = (HashMap<String, Object>) obj;
    maxPreLoadMs = (int)seq_m.get("maxPreLoadMs");
    Object tag_obj = ((HashMap<String, Object>) seq_m.get("selectors46")).get(String.format("%s-%s", _g.getChanName(), Envir.getISO_3166()));
    if (tag_obj == null) {
      tag_obj = ((HashMap<String, Object>) seq_m.get("selectors46")).get(String.format("%s", _g.getChanName())); }
    Integer sequence_int = (Integer) tag_obj;
    if (sequence_int == null) {
      sequence_int = 0; }
    Object[] items_os = (Object[]) seq_m.get("slots");
    // resolve slot
    HashMap slot = (HashMap) items_os[sequence_int];
    // resolve launch ad
    int protectedModeInRunTimes = (int)slot.get("protectedModeInRunTimes");
    // Launch ads stay off while runTimes is below protectedModeInRunTimes. With a value of 2, the
    // first two launches (runTimes 0 and 1) get no launch ad.
    if (_g.runTimes < protectedModeInRunTimes) { _g.launchAdName = null; } else { _g.launchAdName = "launch"; }
    // resolve ad controller
    if (((int)slot.get("sdk")) == 1) {
      _g.ad = new AdGAD(); } else if (((int)slot.get("sdk")) == 2) {
      _g.ad = new AdGDT(); }
    // resolve ad controller
    if (_g.ad == null) {
      slot = (HashMap) items_os[0];
      _g.ad = new AdGAD(); }
    _g.ad.setSlot(slot);
    _g.ad.setContext(this); }

  /**
   * When the config's fakeVer for this channel equals the app version, QP mode is set. The launch
   * ad is then preloaded unless QP mode is on, isAd0 is set, or the controller does not allow it.
   * finishInit repeats the same test later to decide whether to wait.
   */
  void checkFakeVersion() {
    Object tag_obj = ((HashMap<String, Object>) _g.conf.get("fakeVer")).get(_g.getChanName());
    float qpVer = 0; if (tag_obj != null) { qpVer = (float) (double) (Double) tag_obj; }
    if (qpVer == Envir.getAppVerFloat()) { _g.isQPMode = true; }
    if (!_g.isQPMode && !_g.isAd0 && _g.ad.isAllow(_g.launchAdName)) { _g.ad.load(_g.launchAdName); } }

  /**
   * Looks up a native-library entry by the device's primary ABI, lowercased. The entry applies
   * only while the app version is at most maxAppVer. With no entry, or with a newer app, the boot
   * goes straight to loadIsoAssets.
   */
  void checkSoUpdate() {
    String soAbi = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? Build.CPU_ABI : Build.SUPPORTED_ABIS[0]).toLowerCase();
    Object soObj = _g.conf.get("soUpdate");
    Object obj = ((HashMap<String, Object>) soObj).get(soAbi);
    if (obj != null) {
      HashMap tag_m = (HashMap) obj;
      float maxAppVer = (float) (double) (Double) tag_m.get("maxAppVer");
      if (Envir.getAppVerFloat() <= maxAppVer) {
        String soFileNameStr = (String) tag_m.get("fileName");
        String soLoadNameStr = (String) tag_m.get("loadName");
        String soUrlStr = (String) tag_m.get("downloadUrl");
        String soMdStr = (String)tag_m.get("md5");
        soMdStr = soMdStr.toLowerCase();
        soFileNameStr = _g.convertUrlVar(soFileNameStr);
        soLoadNameStr = _g.convertUrlVar(soLoadNameStr);
        soUrlStr = soUrlStr.replace("{fileName}", soFileNameStr);
        soUrlStr = _g.convertUrlVar(soUrlStr);
        File soFile = new File(String.format("%s/%s/%s", _g.PATH_DATA, "__so__", soLoadNameStr));
        File downloadFile = new File(String.format("%s/%s/%s", _g.PATH_DATA, "__download__", soFileNameStr));
        File unzippedFile = new File(downloadFile.getAbsolutePath() + ".unzipped");
        // The .unzipped marker holds the MD5 of the archive last extracted. If it matches the
        // config's MD5, the library is already in place and nothing is downloaded.
        if (downloadFile.exists() && soMdStr.equals(DataIo.fileToUtf8(unzippedFile))) {
          loadSoFile(downloadFile, soMdStr, unzippedFile, soFile); } else {
          // Hides the elapsed-time text while uiHandler shows download progress starting from 0.
          elapsedTicks = 0; showElapsed = false; uiHandler.updateBy(1, (double) 0);
          downloadFile.delete();
          downloadFile(null, soUrlStr, downloadFile, soMdStr, new DownloadListener() { @Override public void onComplete(Object tag, File file, String md5, String info) {
            // On failure the message goes to uiHandler, and loadSoFile is called with nulls, which
            // only moves on to loadIsoAssets.
            if (file == null) { uiHandler.updateBy(2, info); loadSoFile(null, null, null, null); } else {
              loadSoFile(downloadFile, md5, unzippedFile, soFile); } }
          @Override public void onProgress(Object tag, int size, int read, double progress) {
            uiHandler.updateBy(1, progress); } }); }
        return; } }
    loadIsoAssets(); }

  /**
   * Extracts the archive into the library's folder unless the marker already matches, and writes
   * the marker after a successful extraction. If the library file exists, Cocos2dxActivity is
   * pointed at it.
   */
  void loadSoFile(File downloadFile, String soMdStr, File unzippedFile, File soFile) {
    if (downloadFile != null) {
      if (!soMdStr.equals(DataIo.fileToUtf8(unzippedFile))) {
        File soDir = soFile.getParentFile();
        soDir.mkdirs();
        if (unzip(downloadFile, soDir)) {
          DataIo.utf8ToFile(soMdStr, unzippedFile); } } }
    if (soFile != null) {
      if (soFile.exists()) { Cocos2dxActivity.cocos2dluaLoadUri = soFile.getAbsolutePath(); } }
    loadIsoAssets(); }

  /**
   * One-shot, so repeated calls return. On a background thread, each asset whose name starts with
   * iso_ is hashed. It is then copied under the version directory and extracted into __iso3__ when
   * its marker is missing or holds another MD5.
   */
  void loadIsoAssets() {
    if (isoLoadStarted) { return; }
    isoLoadStarted = true;
    uiHandler.updateBy(3, "\u25CF\u25CF\u25CF\u25CB\u25CB");
    new Thread(new Runnable() {
      public void run() {
      try {
        isoDir = new File(String.format("%s/%s", _g.PATH_DATA, "__iso3__"));
        for (String fileName : App.ins.getResources().getAssets().list("")) {
          if (fileName.indexOf("iso_") == 0) {
            String mdStr = DataIo.getHexMd5ByStream(App.ins.getResources().getAssets().open(fileName));
            File srcFile = new File(String.format("%s/%s/%s/%s", _g.PATH_DATA, "__ver_ctrl__", Envir.getAppVer(), fileName));
            File unzippedFile = new File(srcFile.getAbsolutePath() + ".unzipped");
            if (!unzippedFile.exists() || !mdStr.equals(DataIo.fileToUtf8(unzippedFile))) {
              DataIo.assetToFile(fileName, srcFile);
              if (unzip(srcFile, isoDir)) {
                DataIo.utf8ToFile(mdStr, unzippedFile); } } } }
        // sAssetUri is set to the extracted tree even when no archive needed extracting this time.
        Cocos2dxHelper.sAssetUri = isoDir.getAbsolutePath() + "/";

        loadRemoteIsoUpdates();
      } catch (Throwable e) {
        _g.noDie("bootView", "isoLoad_throw", e.toString(), 0);
        // An error is reported to uiHandler, and loadRemoteIsoUpdates is not called.
        uiHandler.updateBy(2, e.toString()); } } }).start(); }

  /**
   * Picks the first isoUpdates entry that matches the app version, run count and channel, and
   * starts one download for each missing or changed file.
   */
  void loadRemoteIsoUpdates() {
    runOnUiThread(new Runnable() { @Override public void run() {
      startTimeMs = System.currentTimeMillis();
      if (_g.conf == null) { return; }
      Object[] seqs = (Object[]) _g.conf.get("isoUpdates"); if (seqs == null) { } else {
      for (int i = 0; i < seqs.length; i += 1) {
        HashMap<String, Object> seq_m = (HashMap<String, Object>) seqs[i];
        int minRunTimes = (int)seq_m.get("rumTimes");
        float minAppVer = (float) (double) (Double) seq_m.get("minAppVer");
        float maxAppVer = (float) (double) (Double) seq_m.get("maxAppVer");
        Object[] chans = (Object[]) seq_m.get("chans");
        float appVer = Envir.getAppVerFloat();
        // A bound of 0 means no bound, because it is replaced by the app version itself. For
        // example, min 0 with max 1.5 accepts 1.2 but rejects 1.6.
        if (minAppVer == 0) { minAppVer = appVer; }
        if (maxAppVer == 0) { maxAppVer = appVer; }
        if (!(minAppVer <= appVer && appVer <= maxAppVer)) { continue; }
        if (_g.runTimes < minRunTimes) { continue; }
        if (!Arrays.asList(chans).contains(_g.getChanName())) { continue; }
        // run-too times ok, app ver ok
        preLoadMs = (int) seq_m.get("maxPreLoadMs");
        String downloadUrlFmt = (String) seq_m.get("downloadHost");
        Object[] files_os = (Object[]) seq_m.get("files");
        for (int f = 0; f < files_os.length; ++f) {
          HashMap file_m = (HashMap) files_os[f];
          int fileType = (Integer) file_m.get("type");
          // Type 0 files are skipped, and type 1 files must also pass the name filters below.
          if (fileType == 0) { continue; }
          String fileName = (String)file_m.get("fileName");
          String downloadUrlFmt2 = (String) file_m.get("url");
          String mdStr = (String)file_m.get("md5");
          mdStr = mdStr.toLowerCase();
          fileName = _g.convertUrlVar(fileName);
          String downloadUrl = downloadUrlFmt2.replace("{DU}", downloadUrlFmt);
          downloadUrl = downloadUrl.replace("{FN}", fileName);
          downloadUrl = _g.convertUrlVar(downloadUrl);
          // A type 1 file tagged _s-, _p- or _n- is kept only if its name also contains that tag
          // followed by getSysName, getCurrentGameP or getAppNo respectively.
          if (fileType == 1 && (
              (fileName.contains("_s-") && !fileName.contains("_s-" + Envir.getSysName())) ||
              (fileName.contains("_p-") && !fileName.contains("_p-" + _g.getCurrentGameP())) ||
              (fileName.contains("_n-") && !fileName.contains("_n-" + _g.getAppNo())))) {
            continue; }
          File downloadFile = new File(String.format("%s/%s/%s/%s", _g.PATH_DATA, "__ver_ctrl__", Envir.getAppVer(), fileName));
          File unzippedFile = new File(downloadFile.getAbsolutePath() + ".unzipped");
          // Files that are already extracted are skipped without adding a slot.
          if (downloadFile.exists() && mdStr.equals(DataIo.fileToUtf8(unzippedFile))) { continue; }
          elapsedTicks = 0; showElapsed = false;
          // A file that is present with a matching MD5 but no matching marker is queued as done,
          // so progressUpdater extracts it. Otherwise the file is downloaded again.
          if (!downloadFile.exists() || !mdStr.equals(DataIo.getHexMd5ByFile(downloadFile))) {
            preloadProgress.add((double) 0); preloadFiles.add(null);
            downloadFile.delete();
            downloadFile(preloadProgress.size() - 1, downloadUrl, downloadFile, mdStr, new DownloadListener() { @Override public void onComplete(Object tag, File file, String md5, String info) {
              if (file == null) {
                preloadProgress.set((Integer) tag, (double) -1);
                uiHandler.updateBy(2, info);
              } else {
                preloadFiles.set((Integer) tag, file);
                preloadProgress.set((Integer) tag, (double) 1); } }
                @Override public void onProgress(Object tag, int size, int read, double progress) {
                // Caps reported progress just below 1, so that only onComplete can mark the slot
                // finished.
                if (progress == 1) { progress -= 0.0001; }
                preloadProgress.set((Integer) tag, progress); } }); } else {
            preloadProgress.add((double) 1);
            preloadFiles.add(downloadFile); } }
        break; } }
        // With nothing queued, init finishes at once; otherwise polling begins.
        if (preloadProgress.size() == 0) {
          finishInit(); } else {
          uiHandler.postDelayed(progressUpdater, 100); }
    } }); }

  /**
   * Downloads on a new thread and reports through the listener. A failure passes a null file with
   * a message. Success requires an MD5 match whenever md5 is not null. Files from failed transfers
   * are deleted, and a file that fails the MD5 check is deleted after the listener is told.
   */
  void downloadFile(Object groupTag, String url, File file, String md5, DownloadListener listener) {
    Patch.trace("[DOWNLOAD] %s", url);
    Thread thread = new Thread(new Runnable() { @Override public void run() {
      // check no conn
      if (Envir.getNetworkType() == 0) {
        if (listener != null) { listener.onComplete(groupTag, null, null, Language.id(11)); }
        return; }
      DataIoListener ioListener = new DataIoListener() {
        public void onLoading(int read, int size) {
          // Progress is read divided by size, so 512 of 2048 bytes gives 0.25.
          double progress = read; progress /= size;
          if (listener != null) { listener.onProgress(groupTag, size, read, progress); } } };
      try {
        long urlTimeMs = System.currentTimeMillis();
        DataIo.binToFile(null, file);
        if (DataIo.urlToFile(file, url, ioListener, false, 0, 0, 0)) {
          if (md5 == null || md5.equals(DataIo.getHexMd5ByFile(file))) {
            if (listener != null) {
              _g.noDie("bootView", "downloadFile_completed", url, System.currentTimeMillis() - urlTimeMs);
              listener.onComplete(groupTag, file, md5, null); }
          } else {
            if (listener != null) {
              _g.noDie("bootView", "downloadFile_error_md5", url, System.currentTimeMillis() - urlTimeMs);
              listener.onComplete(groupTag, null, null, "Error md5 code of file:" + file.getName());
              file.delete(); } }
        } else {
          file.delete(); // delete invalid file
          if (listener != null) {
            _g.noDie("bootView", "downloadFile_error_code_" + ioListener.code, url, System.currentTimeMillis() - urlTimeMs);
            listener.onComplete(groupTag, null, null, "HTTP Error Code is:" + ioListener.code); } }
      } catch (Throwable e) {
        file.delete(); // delete invalid file
        if (listener != null) { listener.onComplete(groupTag, null, null, e.toString()); } } } });
    thread.start(); }

  /**
   * Strips every query parameter value but keeps the names, so a?x=1&y=2 becomes a?x=&y= and
   * reports carry only the URL's shape.
   */
  public String tinyUrl(String url) {
    String regex = "=([^&]+)";
    Pattern p = Pattern.compile(regex);
    Matcher m = p.matcher(url);
    return m.replaceAll("=");
  }

  /**
   * Returns false instead of throwing on any error, after tracing and reporting it. Callers write
   * the .unzipped marker only on true, so a failed extraction leaves no marker behind.
   */
  public Boolean unzip(File zipFile, File destDir) {
    try (ZipFile zip = new ZipFile(zipFile)) {
      String destPath = destDir.getCanonicalPath();
      for(Enumeration entries = zip.entries(); entries.hasMoreElements();) {
        ZipEntry entry = (ZipEntry) entries.nextElement();
        File destFile = new File(destDir, entry.getName());
        String filePath = destFile.getCanonicalPath();
        // Canonical paths keep every entry inside destDir. An entry such as ../x resolves outside
        // it and aborts the whole extraction.
        if (!filePath.equals(destPath) && !filePath.startsWith(destPath + File.separator)) {
          throw new IOException("Invalid zip entry: " + entry.getName()); }
        if (entry.isDirectory()) {
          destFile.mkdirs(); } else {
          File parent = new File(destFile.getParent());
          if (!parent.exists()) {
            parent.mkdirs(); }
          InputStream in = zip.getInputStream(entry);
          // Each entry is read fully into a buffer of its declared size. The loop is needed
          // because read can return fewer bytes than asked, and it ends at end of stream or when
          // the buffer is full.
          int size = (int) entry.getSize(), len = 0; byte[] bu = new byte[size];
          do { int x = in.read(bu, len, size - len);
            if (x <= 0) { break; } len += x;
          } while(true);
          in.close();
          try (FileOutputStream fos =new FileOutputStream(destFile)) {
          fos.write(bu); } } }
    } catch (Throwable e) {
      Patch.trace("3-unzip:%s", e);
      _g.noDie("bootView", "unzip_throw", e.toString(), 0);
      return false; }
    return true;
  }

  /**
   * Kept separate from exitStatReported, so a back key and a stop can each report app_exit once.
   */
  private boolean exitReported = false;

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (!exitReported) {
        exitReported = true;
        _g.noDie("bootView", "app_exit", "onKeyUp", System.currentTimeMillis() - _g.startMs);
      }
      // Once mainEntered is set, either by the main view starting or by a halted update, the back
      // key exits the app. Before that, the key goes to the superclass.
      if (mainEntered) {
        Patch.trace("BootView-exit");
        App.ins.exit();
        return false;
      }
    }
    return super.onKeyUp(keyCode, event);
  }

  //*/sub-func::runtime
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      // For request code 1024, a full grant starts the main view, and a denial shows a dialog
      // whose outcome depends on runTimes. During the first three launches (runTimes 0 to 2),
      // declining still starts the main view; on later launches it exits the app.
      case 1024: {
        if (allPermissionsGranted(grantResults)) {
          startMainView();
        } else {
          String prompt = Language.id(17);
          new AlertDialog.Builder(App.ins.currentActivity)
              .setMessage(prompt)
              .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  if (_g.runTimes < 3) { startMainView(); } else { App.ins.exit(); } } })
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  // During the early launches, opening settings arms startMainOnResume so that
                  // returning resumes the boot. Later launches only show Language.id(18).
                  if (_g.runTimes < 3) { startMainOnResume = true; } else { _textPrompt.setText(Language.id(18)); }
                  Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                  intent.setData(Uri.parse("package:" + getPackageName()));
                  startActivity(intent); } })
              .setCancelable(false)
              .create().show(); }
        break; } } }

  /**
   * An empty result array counts as granted.
   */
  private boolean allPermissionsGranted(int[] grantResults) {
    for (int result : grantResults) {
      if (result == PackageManager.PERMISSION_DENIED) {
        return false; } }
    return true; }


}
