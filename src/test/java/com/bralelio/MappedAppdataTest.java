/*
 * Exercises MappedAppdata, which stores caller-defined MappedEntity objects in a collection. Each
 * MappedField in an entity's mapping pairs an entity field with a stored key, and values move both
 * ways through those pairs. Each test gets a fresh collection name from Backend.unique, so counts
 * and title lists start from an empty collection. Note maps an id, a title and the metadata. Tally
 * maps an Integer field, to show what a load does when the stored value is absent or is not a
 * number. Blocking calls and Outcome callbacks are checked side by side. Records are also read
 * back through the untyped entity API to show that both views agree.
 */
package com.bralelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bralelio.Backend.Outcome;
import com.bralelio.exception.BralelioException;
import com.bralelio.exception.MappingException;
import com.bralelio.persistence.EntityDict;
import com.bralelio.persistence.mapping.MappedEntity;
import com.bralelio.persistence.mapping.MappedField;
import com.bralelio.persistence.query.Query;

@RunWith(RobolectricTestRunner.class)
public class MappedAppdataTest {

	/** A caller's entity class: _id, a title and the metadata. */
	public static class Note implements MappedEntity {
		/**
		 * The Java field names paired with stored keys; these are the only fields that save and
		 * load touch.
		 */
		private final List<MappedField> mapping;
		private String id;
		private String title;
		private BralelioMetadata meta;

		public Note() {
			this(new MappedField("id", "_id"), new MappedField("title", "title"), new MappedField("meta", "_kmd"));
		}

		/**
		 * Lets a test build a Note with a partial or empty mapping, as mappingErrors does to
		 * provoke MappingException.
		 */
		Note(MappedField... mapping) {
			this.mapping = Arrays.asList(mapping);
		}

		/**
		 * Starts from the full mapping, so a saved note carries its _id and title.
		 */
		Note(String id, String title) {
			this();
			this.id = id;
			this.title = title;
		}

		@Override
		public List<MappedField> getMapping() {
			return mapping;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public BralelioMetadata getMeta() {
			return meta;
		}

		public void setMeta(BralelioMetadata meta) {
			this.meta = meta;
		}
	}

	/** A mapped field whose setter takes no String. */
	public static class Tally implements MappedEntity {
		private String id;
		/**
		 * This is an Integer, not an int, so a count absent from the stored record can stay null;
		 * mappingErrors checks this.
		 */
		private Integer count;

		@Override
		public List<MappedField> getMapping() {
			return Arrays.asList(new MappedField("id", "_id"), new MappedField("count", "count"));
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public Integer getCount() {
			return count;
		}

		public void setCount(Integer count) {
			this.count = count;
		}
	}

	private KCSClient client;
	private String collection;
	private MappedAppdata notes;

	@Before
	public void setUp() throws Exception {
		client = Backend.client();
		// A unique collection per test keeps counts such as the 3 in findAllAndFetch exact.
		collection = Backend.unique("notes");
		notes = client.mappeddata(collection);
	}

	/**
	 * Concatenates the titles in list order, so a check against "applebananacherry" also checks
	 * the order in which the notes come back.
	 */
	private static String titles(List<Note> found) {
		StringBuilder titles = new StringBuilder();
		for (Note note : found) {
			titles.append(note.getTitle());
		}
		return titles.toString();
	}

	@Test
	public void saveAndLoad() {
		notes.save(new Note("n1", "first"));
		Note loaded = new Note();
		notes.load(loaded, "n1");
		assertEquals("first", loaded.getTitle());
		// The meta field is filled from the stored _kmd key, even though the saved Note had no
		// metadata.
		assertNotNull(loaded.getMeta().getLastModifiedTime());
		// Reading through the untyped entity API shows that the mapped title was stored under the
		// key "title".
		assertEquals("first", client.entity(collection).load("n1").getProperty("title"));

		Outcome<Void> saved = new Outcome<Void>();
		notes.save(new Note("n2", "second"), saved);
		// The load of n2 below depends on this save, so the save's Outcome is read first.
		saved.result();
		Outcome<Note> loadedLater = new Outcome<Note>();
		notes.load(new Note(), "n2", loadedLater);
		assertEquals("second", loadedLater.result().getTitle());
	}

	@Test
	public void findAllAndFetch() {
		notes.save(new Note("a", "apple"));
		notes.save(new Note("b", "banana"));
		notes.save(new Note("c", "cherry"));
		Outcome<Note> found = new Outcome<Note>();
		// findBy fills the given empty Note from the record whose title equals "banana".
		notes.findBy(new Note(), "title", "banana", found);
		assertEquals("b", found.result().getId());

		assertEquals("applebananacherry", titles(notes.<Note>all(Note.class)));
		Outcome<List<Note>> all = new Outcome<List<Note>>();
		// list() turns the Outcome into the list callback that all and fetch take, so their result
		// lands in all.
		notes.all(Note.class, all.<Note>list());
		assertEquals(3, all.result().size());

		// Filter criteria stay on notes for later fetch calls. With title >= "banana", apple drops
		// out because "apple" sorts before "banana".
		notes.addFilterCriteria("title", "$gte", "banana");
		Outcome<List<Note>> fetched = new Outcome<List<Note>>();
		notes.fetch(Note.class, fetched.<Note>list());
		assertEquals("bananacherry", titles(fetched.result()));

		Query query = new Query();
		query.addCriteria("title", "$eq", "apple");
		// setQuery replaces the criteria added above. If the two were combined, title >= banana
		// and title == apple would match nothing, and "apple" would not come back.
		notes.setQuery(query);
		Outcome<List<Note>> queried = new Outcome<List<Note>>();
		notes.fetchByFilterCriteria(Note.class, queried.<Note>list());
		assertEquals("apple", titles(queried.result()));

		// With no criteria left, fetch returns all three notes again.
		notes.clearFilterCriteria();
		Outcome<List<Note>> cleared = new Outcome<List<Note>>();
		notes.fetch(Note.class, cleared.<Note>list());
		assertEquals(3, cleared.result().size());
	}

	@Test
	public void delete() {
		notes.save(new Note("d1", "one"));
		notes.save(new Note("d2", "two"));
		// The blocking delete and the callback delete are both used, and the empty all()
		// afterwards shows that each one removed its note.
		notes.delete("d1");
		Outcome<Void> deleted = new Outcome<Void>();
		notes.delete("d2", deleted);
		deleted.result();
		assertEquals(0, notes.all(Note.class).size());
	}

	@Test
	public void metadataAndWriteAccess() {
		String writer = Backend.unique("writer");
		String stranger = Backend.unique("stranger");
		String creator = Backend.unique("creator");
		// Each sign-up makes the new user current. creator signs up last, so it is current when
		// the shared record is saved, and it becomes that record's creator.
		String writerId = (String) client.userWithUsername(writer, "pw").getAttribute("_id");
		client.userWithUsername(stranger, "pw");
		String creatorId = (String) client.userWithUsername(creator, "pw").getAttribute("_id");

		EntityDict shared = client.entity(collection);
		HashMap<String, Object> acl = new HashMap<String, Object>();
		// The access list sent with the raw record: write access for writerId only, an empty read
		// list, global read on and global write off. The record's _id is fixed so that the mapped
		// load can find it.
		acl.put("w", new JSONArray().put(writerId));
		acl.put("r", new JSONArray());
		acl.put("gr", true);
		acl.put("gw", false);
		shared.putProperty("_id", "shared");
		shared.putProperty("_acl", acl);
		shared.save();

		// The meta field is mapped to _kmd, yet it also reports the creator and the access lists
		// that were stored under _acl.
		BralelioMetadata meta = notes.<Note>load(new Note(), "shared").getMeta();
		assertNotNull(meta.getLastModifiedTime());
		assertEquals(creatorId, meta.getCreatorId());
		assertEquals(List.of(writerId), meta.getUsersWithWriteAccess());
		assertEquals(List.of(), meta.getUsersWithReadAccess());
		assertTrue(meta.isGloballyReadable());
		assertFalse(meta.isGloballyWritable());

		// This is true for creator as the creator, and true again once writer logs in, through the
		// w list. It is false for stranger, who is neither the creator nor listed while gw is
		// false. The same meta object changes its answer, so the current user is checked at call
		// time.
		assertTrue(meta.hasWriteAccess());
		client.loginWithUsername(writer, "pw");
		assertTrue(meta.hasWriteAccess());
		client.loginWithUsername(stranger, "pw");
		assertFalse(meta.hasWriteAccess());
	}

	@Test
	public void mappingErrors() {
		// e1 is stored with the full mapping so that the failing calls below have a record to act
		// on.
		notes.save(new Note("e1", "kept"));
		// A mapping without _id fails on save and on load; an empty mapping also fails on save.
		Note noId = new Note(new MappedField("title", "title"));
		assertThrows(MappingException.class, () -> notes.save(noId));
		assertThrows(MappingException.class, () -> notes.load(noId, "e1"));
		assertThrows(MappingException.class, () -> notes.save(new Note(new MappedField[0])));

		Outcome<Tally> counted = new Outcome<Tally>();
		// The stored e1 has no count, so the Tally's Integer stays null and the load still
		// succeeds.
		client.mappeddata(collection).load(new Tally(), "e1", counted);
		assertNull(counted.result().getCount());

		EntityDict wrongType = client.entity(collection);
		wrongType.putProperty("_id", "e2");
		// count is stored as text that the Integer setter cannot take. The load reports a
		// BralelioException through the Outcome rather than throwing.
		wrongType.putProperty("count", "many");
		wrongType.save();
		Outcome<Tally> miscounted = new Outcome<Tally>();
		client.mappeddata(collection).load(new Tally(), "e2", miscounted);
		assertTrue(miscounted.error() instanceof BralelioException);
	}
}
