/*
 * Exercises the untyped persistence API: EntityDict for single records and EntityCollection for
 * lists and queries, with a fresh collection for each test. Records are written with putProperty
 * and save, then read back by id, by a field value, or by criteria built with addFilterCriteria or
 * a Query. Blocking and Outcome forms are paired. The last two tests check how the signer of a
 * save shows up in the stored _acl, and list the user collection.
 */
package com.bralelio.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bralelio.Backend;
import com.bralelio.Backend.Outcome;
import com.bralelio.KCSClient;
import com.bralelio.exception.BralelioException;
import com.bralelio.persistence.query.Query;

@RunWith(RobolectricTestRunner.class)
public class EntityTest {

	private KCSClient client;
	private String collection;

	@Before
	public void setUp() throws Exception {
		client = Backend.client();
		collection = Backend.unique("things");
	}

	/**
	 * Saves a name and an age and returns what save returns; the tests read the assigned id and
	 * the stored _acl from it.
	 */
	private EntityDict save(String name, Object age) {
		EntityDict entity = client.entity(collection);
		entity.putProperty("name", name);
		entity.putProperty("age", age);
		return entity.save();
	}

	/**
	 * Keeps the result order, so a comparison with List.of also checks the order in which records
	 * come back.
	 */
	private static List<Object> names(List<EntityDict> entities) {
		List<Object> names = new ArrayList<Object>();
		for (EntityDict entity : entities) {
			names.add(entity.getProperty("name"));
		}
		return names;
	}

	@Test
	public void saveLoadReplaceDelete() {
		String id = save("ann", 30).getId();
		assertNotNull(id);
		EntityDict loaded = client.entity(collection).load(id);
		assertEquals("ann", loaded.getProperty("name"));
		assertEquals(30, loaded.getProperty("age"));

		loaded.putProperty("age", 31);
		// Saving a loaded record again keeps its id. The count of one below shows that no second
		// record was made.
		assertEquals(id, loaded.save().getId());
		assertEquals(31, client.entity(collection).load(id).getProperty("age"));
		assertEquals(1, client.collection(collection).all().size());

		client.entity(collection).delete(id);
		// After the delete, load throws, and the message names the missing id.
		BralelioException missing = assertThrows(BralelioException.class, () -> client.entity(collection).load(id));
		assertTrue(missing.getMessage(), missing.getMessage().contains("no entity " + id));
	}

	@Test
	public void saveLoadDeleteWithCallbacks() {
		EntityDict entity = client.entity(collection);
		entity.putProperty("name", "bob");
		Outcome<EntityDict> saved = new Outcome<EntityDict>();
		entity.save(saved);
		String id = saved.result().getId();

		Outcome<EntityDict> loaded = new Outcome<EntityDict>();
		client.entity(collection).load(id, loaded);
		assertEquals("bob", loaded.result().getProperty("name"));

		Outcome<Void> deleted = new Outcome<Void>();
		client.entity(collection).delete(id, deleted);
		deleted.result();
		Outcome<EntityDict> gone = new Outcome<EntityDict>();
		client.entity(collection).load(id, gone);
		// A failed load arrives as an error on the Outcome, not as a thrown exception.
		assertTrue(gone.error() instanceof BralelioException);
	}

	@Test
	public void findByEachValueType() {
		Date date = new Date(1700000000000L);
		// One field for each value type: boolean, char, Date, double, int and String. Each must
		// find the typed record by equality.
		Object[][] fields = { { "flag", true }, { "letter", 'k' }, { "day", date }, { "ratio", 2.5 }, { "count", 7 }, { "word", "yes" } };
		// This second record lacks these fields, so a match cannot simply be the collection's only
		// record.
		EntityDict other = client.entity(collection);
		other.putProperty("name", "other");
		other.save();
		EntityDict entity = client.entity(collection);
		entity.putProperty("name", "typed");
		for (Object[] field : fields) {
			entity.putProperty((String) field[0], field[1]);
		}
		entity.save();

		for (Object[] field : fields) {
			Outcome<EntityDict> found = new Outcome<EntityDict>();
			client.entity(collection).findBy((String) field[0], field[1], found);
			assertEquals(field[0].toString(), "typed", found.result().getProperty("name"));
		}
		Outcome<EntityDict> none = new Outcome<EntityDict>();
		// No record has word equal to "no", so findBy reports an error rather than an empty
		// result.
		client.entity(collection).findBy("word", "no", none);
		assertTrue(none.error() instanceof BralelioException);
	}

	@Test
	public void collectionAllFetchAndQueries() {
		save("a", 10);
		save("b", 25);
		save("c", 35);
		EntityCollection things = client.collection(collection);
		assertEquals(3, things.all().size());
		Outcome<List<EntityDict>> all = new Outcome<List<EntityDict>>();
		things.all(all.<EntityDict>list());
		assertEquals(3, all.result().size());

		// Criteria on the same field combine: age > 20 and age < 40 keep b (25) and c (35) and
		// drop a (10).
		things.addFilterCriteria("age", "$gt", 20);
		things.addFilterCriteria("age", "$lt", 40);
		Outcome<List<EntityDict>> between = new Outcome<List<EntityDict>>();
		things.fetch(between.<EntityDict>list());
		assertEquals(List.of("b", "c"), names(between.result()));

		// Criteria accumulate across calls. Adding name != "b" to the age range leaves only c.
		things.addFilterCriteria("name", "$ne", "b");
		Outcome<List<EntityDict>> twoFields = new Outcome<List<EntityDict>>();
		things.fetch(twoFields.<EntityDict>list());
		assertEquals(List.of("c"), names(twoFields.result()));

		Query young = new Query();
		young.addCriteria("age", "$lte", 10);
		// setQuery replaces the accumulated criteria. age <= 10 alone gives a, which the 20 to 40
		// range would have excluded.
		things.setQuery(young);
		Outcome<List<EntityDict>> replaced = new Outcome<List<EntityDict>>();
		things.fetch(replaced.<EntityDict>list());
		assertEquals(List.of("a"), names(replaced.result()));

		// Clearing removes every criterion, so all three records come back.
		things.clearFilterCriteria();
		Outcome<List<EntityDict>> cleared = new Outcome<List<EntityDict>>();
		things.fetch(cleared.<EntityDict>list());
		assertEquals(3, cleared.result().size());
	}

	/** Numbers compare by value (9 < 10), text by order ("9" > "10"), dates as ISO text. */
	@Test
	public void queryOperatorsOnNumbersTextAndDates() {
		save("9", 9);
		save("10", 10);
		EntityDict dated = client.entity(collection);
		dated.putProperty("name", "dated");
		dated.putProperty("day", new Date(1000L));
		dated.save();

		Query query = new Query();
		query.addCriteria("age", "$gte", 10);
		// age >= 10 keeps 10 and drops 9, because ages compare as numbers.
		assertEquals(List.of("10"), names(new EntityCollection(client, collection).find(query)));
		query = new Query();
		// Names compare as text. "10" > "10" fails, while "9" > "10" holds because '9' sorts after
		// '1', and "9" <= "9" holds. So only the record named 9 matches.
		query.addCriteria("name", "$gt", "10");
		query.addCriteria("name", "$lte", "9");
		assertEquals(List.of("9"), names(new EntityCollection(client, collection).find(query)));
		query = new Query();
		// Both operators on day are kept in one object in the order they were added, as the
		// toString below shows, with each date written as ISO text.
		query.addCriteria("day", "$lt", new Date(2000L));
		query.addCriteria("day", "$eq", new Date(1000L));
		assertEquals(List.of("dated"), names(new EntityCollection(client, collection).find(query)));
		assertEquals("{\"day\":{\"$lt\":\"1970-01-01T00:00:02.000Z\",\"$eq\":\"1970-01-01T00:00:01.000Z\"}}", query.toString());
	}

	@Test
	public void appKeySignsRequestsWhenNoUserIsCurrent() throws Exception {
		// Logging out first means the next save goes out with no current user.
		if (client.getCurrentUser() != null) {
			client.getCurrentUser().logout();
		}
		// A record saved without a user has no _acl at all.
		assertNull(save("anonymous", 1).getProperty("_acl"));

		// Signing up makes this user current, so the next save is signed by it, and its _acl names
		// the user as creator.
		String userId = (String) client.userWithUsername(Backend.unique("signer"), "pw").getAttribute("_id");
		JSONObject acl = (JSONObject) save("signed", 2).getProperty("_acl");
		assertEquals(userId, acl.getString("creator"));
	}

	@Test
	public void userCollectionListsSignedUpUsers() {
		String name = Backend.unique("listed");
		client.userWithUsername(name, "pw");
		List<Object> usernames = new ArrayList<Object>();
		// The user collection is read through the same EntityDict interface as app data, with
		// username as an ordinary property.
		for (EntityDict user : client.userCollection().all()) {
			usernames.add(user.getProperty("username"));
		}
		assertTrue(usernames.contains(name));
	}
}
