/*
 * Builds AppDataBase in memory before each test and closes it after. The test inserts two
 * provinces and three cities, then checks the province list, the cities found by a province's
 * generated id, the existence query, and that deleting a province also removes its cities.
 */
package com.bratetix.taobaobei.db;

import android.arch.persistence.room.Room;

import com.bratetix.taobaobei.db.city.CityTable;
import com.bratetix.taobaobei.db.city.ProvinceTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;

/** The region tables that the city pickers read, through AppDataBase as Room builds it. */
@RunWith(RobolectricTestRunner.class)
public class CityTablesTest {
    private AppDataBase db;

    @Before
    public void open() {
        // An in-memory database is gone on close, so each test starts empty, and main-thread
        // queries are allowed because the test issues them directly.
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDataBase.class)
                .allowMainThreadQueries().build();
    }

    @After
    public void close() {
        db.close();
    }

    private long province(String name) {
        ProvinceTable p = new ProvinceTable();
        p.name = name;
        p.provinceid = name;
        // Returns the row id from the insert, which the cities then store in province_id.
        return db.getProvinceDao().insert(p);
    }

    private void city(long provinceId, String name) {
        CityTable c = new CityTable();
        c.province_id = provinceId;
        c.name = name;
        c.cityid = name;
        db.getCityDao().insert(c);
    }

    @Test
    public void citiesAreReadBackByTheirProvinceAndGoWithIt() {
        long zj = province("浙江");
        long js = province("江苏");
        city(zj, "杭州");
        city(zj, "宁波");
        city(js, "南京");

        assertEquals(2, db.getProvinceDao().findAllProvince().size());
        List<CityTable> inZj = db.getCityDao().findAllCityByProvince(zj);
        assertEquals(2, inZj.size());
        // The assertion relies on the query returning the rows in the order they were inserted.
        assertEquals("杭州", inZj.get(0).name);
        assertEquals(0, db.getCityDao().findAllCityByProvince(999).size());
        assertEquals(1, db.getCityDao().isExist());

        // Raw SQL bypasses the DAOs, so the removal of the two linked cities is left to the
        // database itself.
        db.getOpenHelper().getWritableDatabase().execSQL("DELETE FROM table_province WHERE id = ?", new Object[]{zj});
        assertEquals(1, db.getCityDao().findAllCity().size());
        assertEquals("南京", db.getCityDao().findAllCity().get(0).name);
    }
}
