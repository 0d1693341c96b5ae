package ex.view;

import air.pool.App;

import alib.DataIo;

import android.os.Bundle;

import app.G;

import com.google.android.gms.ads.reward.RewardItem;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * The game screen: the engine's activity, which hands the ad events on to the game's scripts.
 */
public class MainViewCocos extends Cocos2dxActivity {
  public static MainViewCocos ins;
  G _g;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ins = this;
    App.ins.addActivity(this);
    App.ins.currentActivity = this;
    _g = App.ins.g;
    if (_g.ad != null) {
      _g.ad.preLoadAll();
      // the launch ad that the boot screen loaded and waited for
      if (!_g.isQPMode && !_g.isAd0 && _g.ad.getLoaded(_g.launchAdName)) {
        _g.ad.show(_g.launchAdName, false, false); } } }

  @Override
  protected void onResume() {
    super.onResume();
    App.ins.currentActivity = this; }

  public void onLoadedAd(String unit) {
    callScripts("NativeBridgeCocosOnLoadedAd", unit, "", 0); }

  public void onRewardAd(RewardItem item, String unit) {
    callScripts("NativeBridgeCocosOnRewardAd", unit, item == null ? "" : item.getType(), item == null ? 0 : item.getAmount()); }

  /** Resumes the engine after an interstitial that paused it has closed. */
  public void _resume() {
    Cocos2dxHelper.onResume(); }

  private void callScripts(String function, String name, String type, int value) {
    HashMap<String, Object> event = new HashMap<>();
    event.put("name", name);
    event.put("type", type);
    event.put("value", value);
    Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(function, DataIo.objToJsonStr(event)); }
}
