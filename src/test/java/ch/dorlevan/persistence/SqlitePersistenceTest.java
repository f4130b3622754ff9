package ch.dorlevan.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ch.dorlevan.persistence.sqlite.AutoIdTable;
import ch.dorlevan.persistence.sqlite.CachedDao;
import ch.dorlevan.persistence.sqlite.Database;
import ch.dorlevan.persistence.sqlite.SqliteTable;

@RunWith(RobolectricTestRunner.class)
public class SqlitePersistenceTest {

	/** Declared the way the app's entities are: static markers annotated as columns. */
	public static class Reading extends Entity {
		@Column(primaryKey = true, name = "id", type = Column.Type.Integer)
		static final Object ID = new Object();
		@Column(name = "operator", type = Column.Type.String)
		static final Object OPERATOR = new Object();
		@Column(name = "bytes", type = Column.Type.Long)
		static final Object BYTES = new Object();
		@Column(name = "roaming", type = Column.Type.Boolean)
		static final Object ROAMING = new Object();
		@Column(name = "rate", type = Column.Type.Double)
		static final Object RATE = new Object();
		@Column(name = "level", type = Column.Type.Integer)
		static final Object LEVEL = new Object();

		Integer getId() { return (Integer) get(ID); }
		void setId(Integer v) { set(ID, v); }
		String getOperator() { return (String) get(OPERATOR); }
		void setOperator(String v) { set(OPERATOR, v); }
		Long getBytes() { return (Long) get(BYTES); }
		void setBytes(Long v) { set(BYTES, v); }
		Boolean getRoaming() { return (Boolean) get(ROAMING); }
		void setRoaming(Boolean v) { set(ROAMING, v); }
		Double getRate() { return (Double) get(RATE); }
		void setRate(Double v) { set(RATE, v); }
		void setLevel(Integer v) { set(LEVEL, v); }
	}

	static final class TestDatabase extends Database {
		final Repository<Reading> readings = new SqliteTable<Reading>(this, new ReflectiveDefinition<Reading>(Reading.class));
		final Repository<Reading> cached = new CachedDao<Reading>(this, new ReflectiveDefinition<Reading>(Reading.class));

		TestDatabase(Context context) {
			super(context);
		}

		@Override
		public void onCreate(SQLiteDatabase d) {
			db = d;
			readings.reset();
		}

		@Override
		public void onUpgrade(SQLiteDatabase d, String name, int from, int to) {
			db = d;
		}
	}

	private TestDatabase database;

	@Before
	public void open() {
		database = new TestDatabase(RuntimeEnvironment.getApplication());
		database.openDatabase("test.sqlite", 1);
	}

	private Reading reading(int id, String operator, long bytes, boolean roaming, double rate) {
		Reading r = database.readings.createEntity();
		r.setId(id);
		r.setOperator(operator);
		r.setBytes(bytes);
		r.setRoaming(roaming);
		r.setRate(rate);
		return r;
	}

	@Test
	public void entityIsStoredFoundByCriterionAndReadBack() {
		database.readings.cache(reading(1, "O'Net", 5000000000L, true, 1.5));
		database.readings.cache(reading(2, "Other", 10L, false, 0.25));

		Query query = new Query();
		query.addAndCondition(database.readings.newCriteria().equalTo(Reading.OPERATOR, "O'Net"));
		List<Reading> found = database.readings.find(query);

		assertEquals(1, found.size());
		Reading back = found.get(0);
		assertEquals(Integer.valueOf(1), back.getId());
		assertEquals(Long.valueOf(5000000000L), back.getBytes());
		assertEquals(Boolean.TRUE, back.getRoaming());
		assertEquals(1.5, back.getRate(), 0.0);

		Query greater = new Query();
		greater.addAndCondition(database.readings.newCriteria().greaterThan(Reading.BYTES, 10));
		greater.addOrCondition(database.readings.newCriteria().equalTo(Reading.ROAMING, false));
		assertEquals(0, database.readings.find(greater).size());

		assertEquals("Other", database.readings.findById(2).getOperator());
		database.readings.deleteById(2);
		assertNull(database.readings.findById(2));
	}

	@Test
	public void cachedEntitiesReachTheTableOnFlushAndOrderFollowsTheKey() {
		database.cached.cache(reading(7, "B", 1L, false, 0.0));
		database.cached.cache(reading(3, "A", 2L, false, 0.0));
		assertEquals(0, database.readings.findAll().size());

		database.cached.flush();

		List<Reading> all = database.readings.findAll();
		assertEquals(2, all.size());
		assertEquals(Integer.valueOf(3), all.get(0).getId());

		Query newestFirst = new Query();
		newestFirst.ascending = false;
		newestFirst.setLimit(1);
		assertEquals(Integer.valueOf(7), database.readings.find(newestFirst).get(0).getId());
	}

	@Test
	public void cachedEntitiesStayCachedWhenAWriteFailsAndReachTheTableOnTheNextFlush() {
		database.cached.cache(reading(7, "B", 1L, false, 0.0));
		database.readings.truncate();
		try {
			database.cached.flush();
			fail();
		} catch (SQLException expected) {
		}

		database.readings.reset();
		database.cached.flush();
		assertEquals(1, database.readings.findAll().size());
	}

	@Test
	public void indexedSearchFindsTheEntityWithAnEqualValue() {
		CachedDao<Reading> cached = (CachedDao<Reading>) database.cached;
		cached.createIndex(Reading.ID);
		cached.cache(reading(7, "B", 1L, false, 0.0));
		cached.cache(reading(3, "A", 2L, false, 0.0));

		Query query = new Query();
		query.addAndCondition(cached.newCriteria().equalTo(Reading.ID, 7));
		List<Reading> found = cached.searchIndexed(query);
		assertEquals(1, found.size());
		assertEquals("B", found.get(0).getOperator());
	}

	@Test
	public void deletingByAnEqualIdTakesTheEntityOutOfTheIndex() {
		CachedDao<Reading> cached = (CachedDao<Reading>) database.cached;
		cached.createIndex(Reading.ID);
		cached.cache(reading(1000, "A", 1L, false, 0.0));
		cached.flushEntities();
		cached.deleteById(Integer.valueOf(1000));
		cached.cache(reading(1000, "B", 1L, false, 0.0));

		Query query = new Query();
		query.addAndCondition(cached.newCriteria().equalTo(Reading.ID, 1000));
		assertEquals(1, cached.searchIndexed(query).size());
	}

	@Test
	public void indexedSearchFindsTheNewValueOfAnEntityCachedAgain() {
		CachedDao<Reading> cached = (CachedDao<Reading>) database.cached;
		cached.createIndex(Reading.LEVEL);
		Reading first = reading(7, "B", 1L, false, 0.0);
		first.setLevel(1);
		cached.cache(first);
		Reading update = reading(7, "B", 1L, false, 0.0);
		update.setLevel(2);
		cached.cache(update);

		Query query = new Query();
		query.addAndCondition(cached.newCriteria().equalTo(Reading.LEVEL, 2));
		assertEquals(1, cached.searchIndexed(query).size());
	}

	@Test
	public void indexedSearchFindsNothingWhenOneConditionMatchesNoEntity() {
		CachedDao<Reading> cached = (CachedDao<Reading>) database.cached;
		cached.createIndex(Reading.ID);
		cached.cache(reading(7, "B", 1L, false, 0.0));

		Query query = new Query();
		query.addAndCondition(cached.newCriteria().equalTo(Reading.ID, 7));
		query.addAndCondition(cached.newCriteria().greaterThan(Reading.ID, 10));
		assertEquals(0, cached.searchIndexed(query).size());
	}

	@Test
	public void indexedSearchWithOrConditionsFindsEntitiesMatchingEitherOne() {
		CachedDao<Reading> cached = (CachedDao<Reading>) database.cached;
		cached.createIndex(Reading.ID);
		cached.cache(reading(7, "B", 1L, false, 0.0));
		cached.cache(reading(3, "A", 2L, false, 0.0));

		Query query = new Query();
		query.addOrCondition(cached.newCriteria().equalTo(Reading.ID, 3));
		query.addOrCondition(cached.newCriteria().equalTo(Reading.ID, 7));
		assertEquals(2, cached.searchIndexed(query).size());
	}

	@Test
	public void indexedSearchOnAColumnWithoutAnIndexFindsTheCachedEntity() {
		CachedDao<Reading> cached = (CachedDao<Reading>) database.cached;
		cached.cache(reading(7, "B", 1L, false, 0.0));

		Query query = new Query();
		query.addAndCondition(cached.newCriteria().equalTo(Reading.ID, 7));
		assertEquals(1, cached.searchIndexed(query).size());
	}

	@Test
	public void autoIdTableAssignsKeysAndUpdatesByThem() {
		AutoIdTable<Reading> table = new AutoIdTable<Reading>(database, new ReflectiveDefinition<Reading>(Reading.class));
		table.rebuild();
		table.createTable();
		int first = table.insert(reading(0, "x", 1L, false, 0.0));
		int second = table.insert(reading(0, "y", 1L, false, 0.0));
		assertTrue(second > first);

		Reading update = reading(second, "z", 9L, false, 0.0);
		table.update(update);
		assertEquals("z", ((Reading) table.findById(second)).getOperator());
	}
}
