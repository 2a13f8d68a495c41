/*
 * Boots the app under Robolectric both for its own print-out run and for other tests, since
 * TimerTest takes its activity from launch. launch first wires a created SoundsService's binder
 * into the shadow application, so the activity's later bind for that intent gets it. It then
 * builds MainActivity from the package's launch intent through setup (create, start, resume) and
 * drains the main looper. start reads the pager page in view and the visible background buttons
 * from that resumed activity, then draws its decor view into a bitmap.
 */
package it.mm.android.relaxnight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import it.mm.android.relaxnight.audio.SoundsService;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host, Robolectric: the manifest's application is created, then the
 * process-lifecycle provider and the player service as Android creates them, then the launcher
 * activity. Prints what the main screen shows and saves its picture as target/main-screen.png.
 * Run it with the README's start command; the test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

  /** Starts the app as Android would and gives its launcher activity, resumed. */
  public static Activity launch() {
    Application app = RuntimeEnvironment.getApplication();
    // Registers the androidx ProcessLifecycleOwner initializer under the authority package +
    // ".lifecycle-process", so the process lifecycle is set up before any activity, as it is on a
    // device.
    Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, app.getPackageName() + ".lifecycle-process");
    Intent service = new Intent(app, SoundsService.class);
    // Creates the service and maps its intent to the binder onBind returns, so that a bindService
    // with an equal intent is answered with this component name and binder.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service,
            new ComponentName(app, SoundsService.class), Robolectric.setupService(SoundsService.class).onBind(service));
    // The MAIN/LAUNCHER intent resolved from the manifest, so the activity gets the same intent as
    // from a home screen; it is null if no launcher activity is declared.
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
    // Runs what startup posted to the main looper, such as the service-connection and stub
    // callbacks, so the activity is returned settled.
    shadowOf(Looper.getMainLooper()).idle();
    return controller.get();
  }

  @Test
  public void start() throws Exception {
    Activity activity = launch();
    System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    ViewGroup pager = activity.findViewById(R.id.viewPager);
    for (int i = 0; i < pager.getChildCount(); i++) {
      View page = pager.getChildAt(i);
      // The pager lays its pages side by side, so the one in view is the page whose left edge
      // equals the pager's scroll offset.
      if (page.getLeft() == pager.getScrollX()) {
        System.out.println("Page: " + ((TextView) page.findViewById(R.id.pageTitle)).getText());
      }
    }
    ViewGroup buttons = activity.findViewById(R.id.backgroundButtons);
    StringBuilder visible = new StringBuilder("Buttons:");
    for (int i = 0; i < buttons.getChildCount(); i++) {
      View button = buttons.getChildAt(i);
      if (button.getVisibility() == View.VISIBLE) {
        // Every visible child needs an id, since getResourceEntryName throws
        // Resources.NotFoundException for a view without one.
        visible.append(' ').append(activity.getResources().getResourceEntryName(button.getId()));
      }
    }
    System.out.println(visible);
    View screen = activity.getWindow().getDecorView();
    // The bitmap takes the decor view's laid-out size under the w360dp-h640dp-xhdpi qualifiers,
    // and NATIVE graphics mode makes draw put real pixels into it.
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    // The path is relative to the working directory, and the target folder must exist or
    // FileOutputStream throws FileNotFoundException.
    try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
      // PNG is lossless, so the quality of 100 is ignored.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Picture: target/main-screen.png");
  }
}
