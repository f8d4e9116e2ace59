/*
 * Drives the voice-pack purchase screen that settings row 8 opens. openProducts reaches it, rows
 * takes the RecyclerView placed in fragmentplace, and row looks up a bound row after idling so
 * that recent adapter changes are laid out. The tests cover the product list, expanding and
 * collapsing a product into its locked voices, a purchase that ends cancelled after the screen was
 * recreated and visited again, and how an already owned product is shown and its voices enabled.
 */
package com.evsaren.alarm.enterprise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class ProductsTest extends AppTest {

    static ProductVoiceActivity openProducts() {
        SettingActivity settings = SettingsTest.openSettings(startApp());
        // Row 8 of the settings list is the entry that opens the products screen.
        SettingsTest.clickRow((ListView) settings.findViewById(R.id.listView), 8);
        return next(settings, ProductVoiceActivity.class);
    }

    static RecyclerView rows(ProductVoiceActivity activity) {
        // The list is assumed to be the first child of fragmentplace; the short idle lets it bind
        // its rows before use.
        RecyclerView rows = (RecyclerView) ((android.view.ViewGroup) activity.findViewById(R.id.fragmentplace)).getChildAt(0);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return rows;
    }

    static View row(RecyclerView rows, int position) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so
        // asking for an off-screen or missing row throws here.
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void productsShowTheirPricesAndExpandIntoLockedVoices() {
        RecyclerView rows = rows(openProducts());
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("Voice pack 1", ((TextView) row(rows, 0).findViewById(R.id.productname)).getText().toString());
        assertEquals("\u00a5240", ((TextView) row(rows, 0).findViewById(R.id.productprice)).getText().toString());

        row(rows, 0).performClick(); // expands
        // Expanding the first product inserts its two voice rows after it (3 becomes 5), which
        // moves Voice pack 2 to position 3.
        assertEquals(5, rows.getAdapter().getItemCount());
        View voice = row(rows, 1);
        assertEquals("Rise and shine", ((TextView) voice.findViewById(R.id.productvoice_text)).getText().toString());
        assertEquals(View.VISIBLE, voice.findViewById(R.id.lock_image).getVisibility());
        voice.findViewById(R.id.button_preview).performClick();
        // The row is fetched again after the preview click because the click can rebind it with
        // the playing icon.
        assertEquals(R.drawable.button_play_on, MainScreenTest.drawableRes((ImageView) row(rows, 1).findViewById(R.id.button_preview)));
        assertEquals("Voice pack 2", ((TextView) row(rows, 3).findViewById(R.id.productname)).getText().toString());

        ((CheckBox) row(rows, 0).findViewById(R.id.openspinner)).performClick(); // collapses
        assertEquals(3, rows.getAdapter().getItemCount());
    }

    @Test
    public void buyingOnASecondVisitEndsCancelledAndUnlocksNothing() {
        SettingActivity settings = SettingsTest.openSettings(startApp());
        ListView list = (ListView) settings.findViewById(R.id.listView);
        SettingsTest.clickRow(list, 8);
        // The activity is built from the intent that settings started, so the controller can
        // recreate it; recreating must not add a second fragment.
        ActivityController<ProductVoiceActivity> first = Robolectric.buildActivity(ProductVoiceActivity.class, nextStarted(settings)).setup();
        first.recreate(); // turned
        assertEquals(1, ((android.view.ViewGroup) first.get().findViewById(R.id.fragmentplace)).getChildCount());
        rows(first.get());
        // The home menu item finishes the screen, and it is fully destroyed before settings opens
        // it again.
        shadowOf(first.get()).clickMenuItem(android.R.id.home);
        assertTrue(first.get().isFinishing());
        first.pause().stop().destroy();

        SettingsTest.clickRow(list, 8);
        RecyclerView rows = rows(next(settings, ProductVoiceActivity.class));
        // While collapsed, row 1 is Voice pack 2, as the confirm message then shows.
        row(rows, 1).findViewById(R.id.buyButton).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString().contains("Voice pack 2"));
        // Confirming goes on to a purchase that ends cancelled here. A new dialog reports this,
        // voice id 7 stays out of the enabled list, and the buy button stays usable.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Dialog result = ShadowDialog.getLatestDialog();
        assertNotSame(confirm, result);
        assertEquals("The purchase was cancelled.", ((TextView) result.findViewById(android.R.id.message)).getText().toString());
        assertFalse(AlarmHelper.getEnabledVoiceIds().contains("7"));
        assertTrue(row(rows, 1).findViewById(R.id.buyButton).isEnabled());
    }

    @Test
    public void ownedProductIsSoldAndItsVoicesJoinTheEnabledOnes() {
        // The grant is made before the screen opens, so its first query already finds the pack
        // owned and adds voices 1 to 6 to the enabled list.
        BillingClient.grantPurchase("voice_pack_1");
        ProductVoiceActivity activity = openProducts();
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6"), AlarmHelper.getEnabledVoiceIds());
        RecyclerView rows = rows(activity);
        Button sold = (Button) row(rows, 0).findViewById(R.id.buyButton);
        assertFalse(sold.isEnabled());
        assertEquals(R.drawable.button_sold, shadowOf(sold.getBackground()).getCreatedFromResId());
        // With pack 1 owned, the row 2 product is disabled with the fail background, while pack 2
        // in row 1 can still be bought.
        Button bundle = (Button) row(rows, 2).findViewById(R.id.buyButton);
        assertFalse(bundle.isEnabled());
        assertEquals(R.drawable.button_fail, shadowOf(bundle.getBackground()).getCreatedFromResId());
        assertTrue(row(rows, 1).findViewById(R.id.buyButton).isEnabled());

        row(rows, 0).performClick();
        // After expanding the owned pack, its voices show no lock.
        assertEquals(View.INVISIBLE, row(rows, 1).findViewById(R.id.lock_image).getVisibility());
    }
}
