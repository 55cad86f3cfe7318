/*
 * Drives TvManager against a Robolectric system. publishInput registers a fake TV input service
 * through ShadowServiceManager, Rows answers content queries with one typed row, and each test
 * starts a Harness session and takes its TvManager. The first test checks the input list, the
 * hidden-input setting, setup launches with their locale extra, and a query whose result reaches
 * native code as a NativeEngine call carrying the native context. The second test checks that
 * without the live TV feature nothing is listed or launched. The feature flag, the service, the
 * setting and the provider are all put in place before session.start.
 */
package tv.caldalin.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.ITvInputManager;
import android.media.tv.TvInputInfo;
import android.net.Uri;
import android.provider.Settings;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import nativeengine.NativeEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class TvInputsTest {
  @Rule public final Harness.Session session = new Harness.Session();
  /**
   * Written on the thread that runs the provider query and read on the test thread, hence
   * volatile.
   */
  static volatile String queryThread;

  /** A provider answering one row with a value of each cursor type. */
  public static final class Rows extends ContentProvider {
    @Override public boolean onCreate() {
      return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      // Lets the test check that queries run on the "TvManagerQuery" thread rather than on the
      // caller's.
      queryThread = Thread.currentThread().getName();
      MatrixCursor cursor = new MatrixCursor(new String[] {"title", "logo", "rating", "number", "none"});
      // The five values are a String, a byte[], a Float, a Long and null, so each column reports a
      // different cursor type; the test checks that the first four arrive with these classes.
      cursor.addRow(new Object[] {"News", new byte[] {1, 2}, 1.5f, 7L, null});
      return cursor;
    }

    @Override public String getType(Uri uri) {
      return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  /** Publishes the system's TV input service with one input whose setup activity is Setup. */
  private static TvInputInfo publishInput() throws Exception {
    ResolveInfo resolve = new ResolveInfo();
    resolve.serviceInfo = new ServiceInfo();
    resolve.serviceInfo.packageName = "com.example.tuner";
    resolve.serviceInfo.name = "com.example.tuner.Tuner";
    // The builder wants the input's XML meta-data; the system's own constructor takes the parsed values.
    Constructor<?> make = Arrays.stream(TvInputInfo.class.getDeclaredConstructors())
        .filter(c -> c.getParameterCount() == 18).findFirst().get();
    make.setAccessible(true);
    TvInputInfo input = (TvInputInfo) make.newInstance(resolve, "com.example.tuner/.Tuner", 0, false,
        "Tuner", 0, null, null, null, "com.example.tuner.Setup", false, false, 1, null, false, 0, null, null);
    // Calls that the app makes to the TV input service land on this object; only the two
    // overridden methods answer with the input, and the rest keep the Default results.
    ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class,
        new ITvInputManager.Default() {
          @Override public List<TvInputInfo> getTvInputList(int userId) {
            return Collections.singletonList(input);
          }

          @Override public TvInputInfo getTvInputInfo(String id, int userId) {
            // An unknown id gives null, which is how launchSetup("com.other/.Input", ...) comes to
            // return false.
            return input.getId().equals(id) ? input : null;
          }
        });
    return input;
  }

  @Test
  public void inputsSetupAndQueryRowsReachNative() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Must be set before session.start; the second test shows that without it the list stays empty
    // although the service is published.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LIVE_TV, true);
    TvInputInfo input = publishInput();
    // The setting holds encoded ids; Uri.encode turns the "/" in "com.example.tuner/.Tuner" into
    // "%2F".
    Settings.Secure.putString(app.getContentResolver(), "tv_input_hidden_inputs", Uri.encode(input.getId()));
    Robolectric.setupContentProvider(Rows.class, "tv.rows");
    TvManager tv = session.start().getTvManager();
    // The 5 set here comes back as the first argument of nativeOnQueryComplete.
    Harness.call(tv, "setNativeContext", 5L);

    assertEquals(Collections.singletonList(input), tv.getInputList());
    assertTrue(tv.isInputHidden(input.getId()));
    assertFalse(tv.isInputHidden("com.other/.Input"));
    // The text "null" is passed, not a null reference, and the extra then falls back to the
    // default locale's tag.
    assertTrue(tv.launchSetup(input.getId(), "null"));
    Intent setup = shadowOf(app).getNextStartedActivity();
    assertEquals("com.example.tuner.Setup", setup.getComponent().getClassName());
    assertEquals(Locale.getDefault().toLanguageTag(), setup.getStringExtra("preferred_locale"));
    assertTrue(tv.launchSetup(input.getId(), "de-AT"));
    assertEquals("de-AT", shadowOf(app).getNextStartedActivity().getStringExtra("preferred_locale"));
    assertFalse(tv.launchSetup("com.other/.Input", "de-AT"));

    // query returns at once and the result arrives later as a native call, so the test waits up to
    // 5000 ms; expected are context 5, request 9, then the column names as row 0 and the data rows
    // after them.
    assertTrue(tv.query(9, "content://tv.rows/channels", null, null, null, null));
    NativeEngine.Call rows = NativeEngine.await("TvManager.nativeOnQueryComplete", 5000);
    assertEquals("TvManager.nativeOnQueryComplete(5, 9, "
        + "[[title, logo, rating, number, none], [News, [1, 2], 1.5, 7, null]])", String.valueOf(rows));
    // args[2] holds the header at index 0, so index 1 is the data row.
    Object[] row = ((Object[][]) rows.args[2])[1];
    assertEquals(Arrays.asList(String.class, byte[].class, Float.class, Long.class),
        Arrays.asList(row[0].getClass(), row[1].getClass(), row[2].getClass(), row[3].getClass()));
    assertEquals("TvManagerQuery", queryThread);
    // Reset between the two queries, whose awaits look for the same call name.
    NativeEngine.reset();
    // A string that is no content URI is still accepted; its request completes with no rows at
    // all, not even a header.
    assertTrue(tv.query(10, "no uri", null, null, null, null));
    assertEquals("TvManager.nativeOnQueryComplete(5, 10, [])",
        String.valueOf(NativeEngine.await("TvManager.nativeOnQueryComplete", 5000)));
  }

  @Test
  public void withoutLiveTvFeatureThereAreNoInputs() throws Exception {
    TvInputInfo input = publishInput();
    TvManager tv = session.start().getTvManager();
    // FEATURE_LIVE_TV is not set here, so the published input is not listed and launchSetup fails
    // even with a null locale.
    assertEquals(Collections.emptyList(), tv.getInputList());
    assertFalse(tv.launchSetup(input.getId(), null));
  }
}
