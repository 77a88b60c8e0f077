/*
 * Robolectric test of the results screen: for VERIFIED_WITNESS, the negative button of the dialog
 * shown after login leads to a screen with the event, the location path from province down to TPS,
 * and the three counts 120, 85 and 42, and its info icon opens MenuInfo.
 */
package com.ralrevel.monpilkada.kpu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;

public class MenuHasilSuaraTest extends AppTest {

    @Test
    public void theStoredResultsAreShownWithTheEventAndPlace() throws Exception {
        Login login = login(VERIFIED_WITNESS);
        click(AlertDialog.BUTTON_NEGATIVE);
        Activity hasil = next(login);

        assertEquals("Pemilihan Bupati Bandung", text(hasil, R.id.txt_event));
        assertEquals("Jawa Barat - Kabupaten Bandung - Baleendah - Andir - TPS 002", text(hasil, R.id.txt_lokasi));
        assertEquals("120", text(hasil, R.id.txt_suara1));
        assertEquals("85", text(hasil, R.id.txt_suara2));
        assertEquals("42", text(hasil, R.id.txt_suara3));

        hasil.findViewById(R.id.icon_info).performClick();
        assertEquals(MenuInfo.class.getName(), shadowOf(hasil).getNextStartedActivity().getComponent().getClassName());
    }
}
