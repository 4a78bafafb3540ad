package eco.divan.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** میزبان وب‌اپ: پل Capacitor با سه افزونهٔ دیوان. */
public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(DivanBgPlugin.class);
    registerPlugin(DivanSmsPlugin.class);
    registerPlugin(DivanWidgetPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
