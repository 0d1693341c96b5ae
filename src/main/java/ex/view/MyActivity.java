package ex.view;

import air.pool.App;

import android.app.Activity;

import app.G;

/**
 * The app's Activity base: holds the shared state and becomes App.ins.currentActivity when it
 * comes to the front, for the dialogs, Envir.isTablet and the ad controllers.
 */
public class MyActivity extends Activity {
  public G _g;

  @Override
  protected void onResume() {
    super.onResume();
    App.ins.currentActivity = this; }
}
