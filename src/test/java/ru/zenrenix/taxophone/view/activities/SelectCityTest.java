/*
 * Walks the city and company choice from a signed-in main screen, where the drawer's city item
 * must be hidden. The list is opened with startForInitialSelection, and its single city leads to a
 * two-company list. Back returns to the cities; choosing the second company and confirming then
 * starts InitialActivity and then MainActivity. CityProvider must end up holding the city and the
 * chosen company's key. Each TestApp.startNext takes the activity the previous step started, so
 * the steps must follow the app's start order.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/**
 * The city list. The stand-in serves one city, so the drawer hides the city item and the
 * start-up never needs a choice; the list is opened as the drawer item opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectCityTest {

    @Test
    public void cityWithTwoCompaniesLeadsToTheirListAndIsSavedWithTheChosenOne() {
        Activity main = ScreenSteps.mainScreen();
        assertFalse(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_item_city).isVisible());
        SelectCityActivity.startForInitialSelection(main);
        Activity cities = TestApp.startNext();
        assertTrue(cities instanceof SelectCityActivity);
        RecyclerView list = cities.findViewById(R.id.select_city_recycler);
        assertEquals(1, list.getAdapter().getItemCount());

        TestApp.clickRow(cities, R.id.select_city_recycler, 0);
        Activity companies = TestApp.startNext();
        assertTrue(companies instanceof SelectVtmActivity);
        assertEquals(2, ((RecyclerView) companies.findViewById(R.id.select_vtm_recycler)).getAdapter().getItemCount());
        // back from the company list returns to the city list
        companies.onBackPressed();
        // startNext finding SelectCityActivity shows that back from the companies starts the city
        // list again.
        cities = TestApp.startNext();
        assertTrue(cities instanceof SelectCityActivity);

        TestApp.clickRow(cities, R.id.select_city_recycler, 0);
        companies = TestApp.startNext();
        // Row 1 is the second company; the next activity started holds the confirm button.
        TestApp.clickRow(companies, R.id.select_vtm_recycler, 1);
        TestApp.startNext().findViewById(R.id.taxi_company_confirm).performClick();
        assertTrue(TestApp.startNext() instanceof InitialActivity);
        assertTrue(TestApp.startNext() instanceof MainActivity);
        assertEquals("Москва", CityProvider.getInstance().getCurrentCity().getName());
        // The saved key must be that of the company at row 1.
        assertEquals("city-cab", CityProvider.getInstance().getCityVtmKey());
    }
}
