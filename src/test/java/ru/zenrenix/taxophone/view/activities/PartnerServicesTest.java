/*
 * Adds two crew groups on the test server for the demo company, one of kind partner and one of
 * kind frame_partner. It checks that choosing either group on the main screen shows a web page in
 * place of the order flow. The partner group loads its HTML info as data, and its footer opens the
 * partner's site in an outside browser. The frame partner group loads its site by URL with
 * JavaScript on. openGroup is the shared step that reaches a group's tile and lets the panel
 * settle.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.view.view.main_menu.MainActivityMenuView;
import ru.zenrenix.taxophone.view.view.types.AddressListener;

/** A partner's crew group opens the partner's page, or its site in a frame, instead of an order. */
@RunWith(RobolectricTestRunner.class)
public class PartnerServicesTest {

    private static JsonObject group(String json) {
        // Parses the literal JSON into the object that addCrewGroup takes; malformed text throws
        // before the app starts.
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private static void openGroup(MainActivity main, String name) {
        RecyclerView tiles = main.findViewById(R.id.crew_types_view_container).findViewById(R.id.recycler);
        // Scrolling to the last tile binds the tiles at the end of the list, where the test
        // expects the added groups, before the search by name.
        tiles.scrollToPosition(tiles.getAdapter().getItemCount() - 1);
        // After a settle of up to 300 ms the group's label is found by text and its parent is
        // clicked, because the label itself is not what takes the tap.
        TestApp.settle(300);
        ((View) ScreenSteps.text(main, name).getParent()).performClick();
        // ScreenSteps.footer and animate then run the pending panel work before the caller reads
        // the displayed type.
        TestApp.settle(1000);
        ScreenSteps.footer(main);
        ScreenSteps.animate();
    }

    @Test
    public void partnerGroupsShowThePartnersPageAndFrame() {
        // The option is set on the server before sign-in, so the company settings the app loads
        // already carry it.
        TestApp.server().setCompanyOption("demo-taxi", "use_crew_groups", 1);
        // Kind partner: an HTML info block for the page and a site link for the footer.
        TestApp.server().addCrewGroup("demo-taxi", group("{\"id\": 21, \"index\": 5, \"name\": \"Грузовое такси\","
                + " \"crew_group_properties\": \"partner\", \"special_transport\": false, \"crew_group_type\": \"taxi\","
                + " \"partner_info\": \"<p>Грузы возит партнёр Груз-Сервис</p>\", \"link_to_partner_site\": \"https://partner.example/cargo\"}"));
        // Kind frame_partner: only a frame URL, which is loaded into the web view.
        TestApp.server().addCrewGroup("demo-taxi", group("{\"id\": 22, \"index\": 6, \"name\": \"Аренда авто\","
                + " \"crew_group_properties\": \"frame_partner\", \"special_transport\": false, \"crew_group_type\": \"taxi\","
                + " \"link_to_partner_frame\": \"https://partner.example/rent\"}"));
        MainActivity main = ScreenSteps.signedInMain();
        MainActivityMenuView menu = main.findViewById(R.id.main_activity_menu_view);
        // Departure and arrival are picked first, so the group is chosen on a filled-in route.
        ScreenSteps.pickDeparture(main, "Тверская 7", "1");
        ScreenSteps.pickArrival(main, "Арбат 10");

        // the partner's page, titled with the group's name; the footer leads to the partner's site
        openGroup(main, "Грузовое такси");
        assertEquals(AddressListener.PARTNER, menu.getDisplayingType());
        WebView page = main.findViewById(R.id.web_view);
        // For the partner kind the page is loaded as HTML data, not by URL, so the check reads the
        // data of the last loadDataWithBaseURL call.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Груз-Сервис"));
        assertNotNull(ScreenSteps.text(main, "Грузовое такси"));
        assertNotNull(ScreenSteps.text(main, "Go to the website"));
        ((ViewGroup) main.findViewById(R.id.footer_button)).getChildAt(0).performClick();
        // The footer's first child takes the tap. The started intent is read from the
        // application's shadow because the site opens outside the app.
        Intent site = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://partner.example/cargo", site.getDataString());

        // back closes the page
        main.onBackPressed();
        ScreenSteps.animate();
        // Back only has to leave the partner view; what replaces it is not asserted.
        assertTrue(menu.getDisplayingType() != AddressListener.PARTNER);

        // the frame partner's site inside the app
        openGroup(main, "Аренда авто");
        assertEquals(AddressListener.FRAME_PARTNER, menu.getDisplayingType());
        WebView frame = main.findViewById(R.id.web_view);
        // The frame kind loads by URL, so getLastLoadedUrl is checked here instead of loaded data.
        assertEquals("https://partner.example/rent", shadowOf(frame).getLastLoadedUrl());
        assertTrue(frame.getSettings().getJavaScriptEnabled());
    }
}
