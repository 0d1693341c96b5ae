package ex.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Locale;

/**
 * Updates the boot screen on the main looper; updateBy may be called from any thread.
 * what: 1 download progress (a double from 0 to 1) in the prompt, 2 an error text, 3 the step
 * dots, 4 the preload progress lines in the prompt.
 */
public class BootViewUiHandler extends Handler {
  private final BootView view;

  public BootViewUiHandler(BootView view0) {
    super(Looper.getMainLooper());
    view = view0; }

  public void updateBy(int what, Object value) {
    obtainMessage(what, value).sendToTarget(); }

  @Override
  public void handleMessage(Message msg) {
    switch (msg.what) {
      case 1: view._textPrompt.setText(String.format(Locale.US, "load:%.2f%%", (Double) msg.obj * 100)); break;
      case 2: view._textError.setText((String) msg.obj); break;
      case 3: view._textStep.setText((String) msg.obj); break;
      case 4: view._textPrompt.setText((String) msg.obj); break; } }
}
