/*
 * Checks three pieces of master logic against fixed expectations: MasterPresentation.groupUsers
 * turning users into section headers followed by their members, MasterTaskLoader ordering stored
 * users by distance, and VKDatabaseHelper's country and city lookups. Every result is flattened by
 * names into one bracketed string, so each assertion compares a single rendering.
 */
package com.lannedor.vktattoo;

import com.lannedor.vktattoo.data.City;
import com.lannedor.vktattoo.data.Country;
import com.lannedor.vktattoo.data.Location;
import com.lannedor.vktattoo.data.User;
import com.lannedor.vktattoo.task.MasterTaskLoader;
import com.lannedor.vktattoo.util.MasterPresentation;
import com.lannedor.vktattoo.util.MorphiaHelper;
import com.lannedor.vktattoo.util.VKDatabaseHelper;

import org.junit.Test;
import org.mongodb.morphia.Datastore;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The rules the masters' jobs rest on: grouping, nearest first, and VK database lookups.
 */
public class MasterRulesTest extends AppTest {

    /**
     * A section user gets a leading #, and a city adds its region in parentheses only when one is
     * set. Any other item is cast to Country, so a list holding some other type throws
     * ClassCastException.
     */
    static String names(List<?> items) {
        List<String> out = new ArrayList<String>();
        for (Object item : items) {
            if (item instanceof User) {
                User user = (User) item;
                out.add((user.isSection() ? "#" : "") + user.getName());
            } else if (item instanceof City) {
                City city = (City) item;
                out.add(city.id + " " + city.title + (city.region == null ? "" : " (" + city.region + ")"));
            } else {
                out.add(((Country) item).id + " " + ((Country) item).title);
            }
        }
        return out.toString();
    }

    @Test
    public void groupsByCityElseCountryInOrderOfFirstAppearance() {
        List<User> users = Arrays.asList(
                MasterListTest.master("1", "A", "Kyiv", "Ukraine", 0, 0),
                MasterListTest.master("2", "B", "Moscow", "Russia", 0, 0),
                MasterListTest.master("3", "C", "Kyiv", "Ukraine", 0, 0),
                MasterListTest.master("4", "D", null, "Belarus", 0, 0),
                MasterListTest.master("5", "E", null, null, 0, 0),
                MasterListTest.master("6", "F", "Kyiv", "Russia", 0, 0));
        // A and C share one header although B sits between them, so groups follow first appearance
        // rather than adjacency. F, in a Kyiv of another country, gets its own #Kyiv header. E,
        // with neither city nor country, falls under the empty header "#".
        assertEquals("[#Kyiv, A, C, #Moscow, B, #Belarus, D, #, E, #Kyiv, F]", names(MasterPresentation.groupUsers(users)));
        // An empty input yields no headers at all.
        assertEquals("[]", names(MasterPresentation.groupUsers(new ArrayList<User>())));
    }

    @Test
    public void loadsMastersNearestFirstThoseWithoutLocationLast() {
        Datastore ds = MorphiaHelper.getInstance().getDatastore();
        // Empties the User collection so users saved by earlier tests cannot enter the ordering.
        ds.delete(ds.createQuery(User.class));
        User nowhere = MasterListTest.master("1", "Nowhere", "Minsk", "Belarus", 0, 0);
        // A master without a location must come last whenever a reference location is given.
        nowhere.setLocation(null);
        ds.save(nowhere);
        ds.save(MasterListTest.master("2", "Far", "Moscow", "Russia", 37.6, 55.7));
        ds.save(MasterListTest.master("3", "Near", "Kyiv", "Ukraine", 30.5, 50.4));
        Location kharkiv = new Location(new double[]{36.2, 50.0});
        // Near (Kyiv) lies closer to the Kharkiv point than Far (Moscow), and Nowhere trails both.
        assertEquals("[Near, Far, Nowhere]",
                names(new MasterTaskLoader(RuntimeEnvironment.getApplication(), kharkiv).loadInBackground()));
        // With a null location the expected order is simply the save order, Nowhere, Far, Near.
        assertEquals("[Nowhere, Far, Near]",
                names(new MasterTaskLoader(RuntimeEnvironment.getApplication(), null).loadInBackground()));
    }

    @Test
    public void vkDatabaseQueriesAndParsing() {
        // Countries are looked up by a comma-separated list of codes, with English titles.
        assertEquals("[2 Ukraine, 3 Belarus]", names(VKDatabaseHelper.getCountries("en", "UA,BY")));
        assertEquals("[2 Ukraine, 4 Kazakhstan]", names(VKDatabaseHelper.getCountriesById("en", Arrays.asList(2L, 4L))));
        // With a null language, the prefix "mo" in country 1 matches Moscow and Mozhaysk, and only
        // Mozhaysk carries a region.
        assertEquals("[1 Moscow, 1057 Mozhaysk (Moscow Oblast)]", names(VKDatabaseHelper.getCitiesByCountry(1, "mo", null)));
        assertEquals("[2 Saint Petersburg]", names(VKDatabaseHelper.getCitiesByCountry(1, "saint p", "en")));
        // Lookup by ids returns cities from different countries in the order of the given ids.
        assertEquals("[282 Minsk, 1500 Almaty]", names(VKDatabaseHelper.getCitiesById(null, Arrays.asList(282L, 1500L))));
        // Country id 0 gives an empty list rather than an error.
        assertEquals("[]", names(VKDatabaseHelper.getCitiesByCountry(0, "mo", null)));
    }
}
