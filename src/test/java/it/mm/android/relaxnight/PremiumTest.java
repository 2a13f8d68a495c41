/*
 * Covers the premium upgrade flow: the premium dialog with the product price, the purchase and
 * error messages shown in later dialogs, and the premium flag stored under is_premium. It also
 * covers purchase checks at launch and the SignatureVerifier rules. The static helpers read the
 * latest dialog's views and strings, and RewardTest reuses them through a static import. Products
 * and purchases added to BillingClient, and MobileAds serving, are set per test and reset in
 * tearDown. They must be set before AppStart.launch, because launch reads them.
 */
package it.mm.android.relaxnight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import it.mm.android.relaxnight.billing.SignatureVerifier;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Every helper reads the most recently shown dialog, so it must run after the dialog it targets
   * has opened.
   */
  static Dialog dialog() {
    return ShadowDialog.getLatestDialog();
  }

  static String text(int id) {
    return ((TextView) dialog().findViewById(id)).getText().toString();
  }

  static String msg() {
    return text(android.R.id.message);
  }

  static String str(int id) {
    return RuntimeEnvironment.getApplication().getString(id);
  }

  /**
   * Clicks without idling; callers idle themselves when the click posts work.
   */
  static void positive() {
    ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  static MenuItem premiumItem(MainActivity a) {
    return ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_premium);
  }

  /**
   * Opens the premium dialog from the drawer item, accepts it, then idles so the resulting billing
   * message dialog is shown.
   */
  static void upgrade(MainActivity a) {
    a.onNavigationItemSelected(premiumItem(a));
    positive();
    idle();
  }

  /**
   * The default lets a test tell a stored value from a missing key. For example, stored(true)
   * returning false proves that false was actually written.
   */
  static boolean stored(boolean otherwise) {
    return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("is_premium", otherwise);
  }

  static void product() throws Exception {
    BillingClient.addProduct(new SkuDetails("{\"productId\":\"it.mm.android.relaxnight.premium\",\"price\":\"€1.99\"}"));
  }

  /**
   * Builds the premium purchase with the given state and acknowledged flag; the token, order id
   * and signature are always the same.
   */
  static Purchase purchase(int state, boolean acknowledged) throws Exception {
    return new Purchase("{\"productId\":\"it.mm.android.relaxnight.premium\",\"purchaseState\":" + state
            + ",\"acknowledged\":" + acknowledged + ",\"purchaseToken\":\"t\",\"orderId\":\"o\"}", "sig");
  }

  @After
  public void tearDown() {
    MobileAds.setServeAds(false);
    BillingClient.reset();
  }

  /** Job 13: a base user at start, the premium dialog's price, an upgrade the user cancels. */
  @Test
  public void premiumDialogShowsPriceAndUpgradeCancels() throws Exception {
    product();
    MainActivity a = (MainActivity) AppStart.launch();
    // A base user sees the offer dialog at launch, the drawer item stays visible, and is_premium
    // is written as false.
    assertNotNull(dialog().findViewById(R.id.btnYes));
    assertTrue(premiumItem(a).isVisible());
    assertFalse(stored(true));
    a.onNavigationItemSelected(premiumItem(a));
    assertEquals("€1.99", text(R.id.price));
    // With a product listed but no purchase, accepting ends in the canceled-upgrade message.
    positive();
    idle();
    assertEquals(str(R.string.label_upgrade_canceled), msg());
  }

  /** Job 13: no product details give "-" and no upgrade; billing error codes fill the dialog's error text. */
  @Test
  public void billingErrorsWithoutProductDetails() {
    MainActivity a = (MainActivity) AppStart.launch();
    a.onNavigationItemSelected(premiumItem(a));
    // Without product details, the price shows as a dash and accepting reports that the upgrade is
    // not available.
    assertEquals("-", text(R.id.price));
    positive();
    idle();
    assertEquals(str(R.string.label_upgrade_not_available), msg());
    String setup = str(R.string.label_error_billing_setup);
    String conn = str(R.string.label_error_conn_title) + ": " + str(R.string.label_error_conn_msg);
    // Pairs each code with its expected error text. Codes 3 and -2 give the setup text; 2, -3 and
    // 6 give the connection title and message joined by ": "; 0 gives empty text with the view
    // hidden.
    int[] codes = {3, -2, 2, -3, 6, 0};
    String[] texts = {setup, setup, conn, conn, conn, ""};
    for (int i = 0; i < codes.length; i++) {
      a.setBillingErrorMessage(codes[i]);
      a.onNavigationItemSelected(premiumItem(a));
      assertEquals(texts[i], text(R.id.errorMessage));
      assertEquals(texts[i].isEmpty() ? View.GONE : View.VISIBLE, dialog().findViewById(R.id.errorMessage).getVisibility());
    }
    // An error reported through the listener after launch reopens the offer dialog, and the next
    // premium dialog carries that error's text.
    MainActivity.premiumManager.getListener().onBillingError(3);
    idle();
    assertNotNull(dialog().findViewById(R.id.btnYes));
    a.onNavigationItemSelected(premiumItem(a));
    assertEquals(setup, text(R.id.errorMessage));
    // Once the stored setting says premium, a later billing error keeps the user premium, hides
    // the drawer item and keeps true stored.
    MainActivity.appSettings.setPremium(true);
    MainActivity.premiumManager.getListener().onBillingError(2);
    assertTrue(MainActivity.premiumManager.isPremium());
    assertFalse(premiumItem(a).isVisible());
    assertTrue(stored(false));
  }

  /** Job 13: at start a pending or badly signed purchase leaves a base user, an acknowledged one makes premium. */
  @Test
  public void purchasesCheckedAtStart() throws Exception {
    // Neither of these two purchases makes the first launch premium. Adding the acknowledged one
    // then makes the second launch premium and shows the success message.
    BillingClient.addPurchase(purchase(2, false));
    BillingClient.addPurchase(purchase(1, false));
    MainActivity a = (MainActivity) AppStart.launch();
    assertTrue(premiumItem(a).isVisible());
    assertFalse(stored(true));
    BillingClient.addPurchase(purchase(1, true));
    MainActivity b = (MainActivity) AppStart.launch();
    assertFalse(premiumItem(b).isVisible());
    assertTrue(stored(false));
    assertEquals(str(R.string.label_premium_ok), msg());
  }

  /** BillingHelper: a pending update, an unavailable product, then a bought one that makes premium and drops the banner. */
  @Test
  public void purchaseUpdates() throws Exception {
    product();
    MainActivity a = (MainActivity) AppStart.launch();
    dialog().findViewById(R.id.btnYes).performClick();
    idle();
    View ads = a.findViewById(R.id.adContainerView);
    // A base user's banner container is visible until an upgrade succeeds.
    assertEquals(View.VISIBLE, ads.getVisibility());
    // A pending purchase reported on upgrade gives the pending message and leaves is_premium
    // false.
    BillingClient.addPurchase(purchase(2, false));
    upgrade(a);
    assertEquals(str(R.string.label_upgrade_pending), msg());
    assertFalse(stored(true));
    // Reset also removes the product, so the next upgrade is not available until product() adds it
    // back.
    BillingClient.reset();
    upgrade(a);
    assertEquals(str(R.string.label_upgrade_not_available), msg());
    product();
    BillingClient.addPurchase(purchase(1, true));
    upgrade(a);
    assertEquals(str(R.string.label_premium_ok), msg());
    assertEquals(View.GONE, ads.getVisibility());
    assertFalse(premiumItem(a).isVisible());
    assertTrue(stored(false));
  }

  /** SignatureVerifier: only the key's own signature of the data verifies; empty or malformed input fails. */
  @Test
  public void signatureRules() throws Exception {
    // A fresh 2048-bit RSA pair signs the bytes of "data" with SHA1withRSA. The signature and
    // public key are Base64-encoded, the form verifyPurchase takes.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair pair = generator.generateKeyPair();
    Signature signer = Signature.getInstance("SHA1withRSA");
    signer.initSign(pair.getPrivate());
    signer.update("data".getBytes());
    String sig = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
    String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT);
    assertTrue(SignatureVerifier.verifyPurchase(key, "data", sig));
    // Other data, a non-Base64 signature, or an empty key, data or signature must all return false
    // rather than throw.
    assertFalse(SignatureVerifier.verifyPurchase(key, "other", sig));
    assertFalse(SignatureVerifier.verifyPurchase(key, "data", "%%%"));
    assertFalse(SignatureVerifier.verifyPurchase("", "data", sig));
    assertFalse(SignatureVerifier.verifyPurchase(key, "", sig));
    assertFalse(SignatureVerifier.verifyPurchase(key, "data", ""));
    // This short Base64 key is expected to raise IOException instead of returning false.
    assertThrows(IOException.class, () -> SignatureVerifier.verifyPurchase("AAAA", "data", sig));
  }
}
