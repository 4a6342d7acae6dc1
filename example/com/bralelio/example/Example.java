/*
 * Runs the library end to end as a JUnit test under Robolectric: it starts a back end server, gets
 * a user for ann, logs out and back in, saves two Book objects through the "books" collection,
 * fetches them by author, loads one by id and pings the service. Every callback sets the shared
 * answered flag, and waitForAnswer pumps the main looper until that flag is set and then clears
 * it. Each call is therefore finished before the next one starts, and the steps run in the order
 * written.
 */
package com.bralelio.example;

import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Looper;

import backendstub.BackendServer;

import com.bralelio.BralelioMetadata;
import com.bralelio.BralelioSettings;
import com.bralelio.BralelioUser;
import com.bralelio.KCSClient;
import com.bralelio.MappedAppdata;
import com.bralelio.persistence.mapping.MappedEntity;
import com.bralelio.persistence.mapping.MappedField;
import com.bralelio.util.BralelioCallback;
import com.bralelio.util.ListCallback;
import com.bralelio.util.ScalarCallback;

/**
 * An app that uses the library, run under Robolectric against the back-end stand-in:
 * mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	/** The app's own class, stored in the collection "books". */
	public static class Book implements MappedEntity {
		/**
		 * getMapping stores this field as _id, the field EntityDict.getId reads as an entity's
		 * key; the example sets it to "dune" and "emma".
		 */
		private String id;
		private String title;
		private String author;
		/**
		 * Mapped to the stored field _kmd; the load step reads the last-modified time, the creator
		 * and write access from it.
		 */
		private BralelioMetadata metadata;

		/**
		 * The load step passes a Book made with this constructor as the object to fill.
		 */
		public Book() {
		}

		Book(String id, String title, String author) {
			this.id = id;
			this.title = title;
			this.author = author;
		}

		@Override
		public List<MappedField> getMapping() {
			// ReflectionHelper turns a Java field name such as "title" into getTitle and setTitle,
			// which is why each mapped field below has both accessors.
			return Arrays.asList(new MappedField("id", "_id"), new MappedField("title", "title"),
					new MappedField("author", "author"), new MappedField("metadata", "_kmd"));
		}

		public String getId() { return id; }
		public void setId(String id) { this.id = id; }
		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title; }
		public String getAuthor() { return author; }
		public void setAuthor(String author) { this.author = author; }
		public BralelioMetadata getMetadata() { return metadata; }
		public void setMetadata(BralelioMetadata metadata) { this.metadata = metadata; }
	}

	/** Prints what a call gives and lets the example go on. */
	private abstract class Printer<T> extends ScalarCallback<T> {
		/**
		 * Builds the line printed on success; each anonymous Printer below supplies its own text.
		 */
		abstract String describe(T result);

		@Override
		public void onSuccess(T result) {
			System.out.println(describe(result));
			// Set on failure as well, so a failed call still lets waitForAnswer return.
			answered = true;
		}

		@Override
		public void onFailure(Throwable error) {
			System.out.println("failed: " + error);
			answered = true;
		}
	}

	/**
	 * Shared by every callback and waitForAnswer; only one call is outstanding at a time, so a
	 * single flag is enough.
	 */
	private boolean answered;

	/** Callbacks come on the main thread: let it run until the call has answered. */
	private void waitForAnswer() throws InterruptedException {
		while (!answered) {
			// idle runs the tasks posted to the main thread, which is where NetworkTask's
			// onPostExecute hands results to the callbacks; the sleep gives the background work
			// time to finish.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// Cleared so the next waitForAnswer waits for the next call rather than returning at once.
		answered = false;
	}

	@Test
	public void run() throws Exception {
		// The same key and secret go into the settings; RequestBuilder signs requests with them
		// whenever no current user has both a username and a password.
		BackendServer backend = BackendServer.start("kid_example", "example-secret");
		KCSClient client = KCSClient.getInstance(RuntimeEnvironment.getApplication().getApplicationContext(),
				new BralelioSettings("kid_example", "example-secret", backend.url()));
		System.out.println("back end at " + backend.url());

		// The blocking form returns the user directly, so no wait is needed here.
		BralelioUser ann = client.userWithUsername("ann", "secret");
		System.out.println("signed up " + ann.getUsername() + ", _id " + ann.getAttribute("_id"));
		ann.logout();
		client.user().loginWithUsername("ann", "secret", new BralelioCallback<BralelioUser>() {
			@Override
			public void onSuccess(BralelioUser user) {
				System.out.println("logged in " + user.getUsername() + ", current user: " + user.isCurrentUser());
				answered = true;
			}

			@Override
			public void onFailure(Throwable error) {
				System.out.println("log-in failed: " + error);
				answered = true;
			}
		});
		waitForAnswer();

		MappedAppdata books = client.mappeddata("books");
		books.save(new Book("dune", "Dune", "Herbert"), new Printer<Void>() {
			String describe(Void result) {
				return "saved Dune";
			}
		});
		waitForAnswer();
		books.save(new Book("emma", "Emma", "Austen"), new Printer<Void>() {
			String describe(Void result) {
				return "saved Emma";
			}
		});
		waitForAnswer();

		// The criterion stays on books for the fetch that follows; of the two books saved above,
		// only Emma has author Austen.
		books.addFilterCriteria("author", "$eq", "Austen");
		books.fetch(Book.class, new ListCallback<Book>() {
			@Override
			public void onSuccess(List<Book> found) {
				for (Book book : found) {
					System.out.println("fetched by author Austen: " + book.getTitle());
				}
				answered = true;
			}

			@Override
			public void onFailure(Throwable error) {
				System.out.println("fetch failed: " + error);
				answered = true;
			}
		});
		waitForAnswer();

		// Loads the entity with id "dune" into a new Book, whose metadata field is then filled
		// from _kmd.
		books.load(new Book(), "dune", new Printer<Book>() {
			String describe(Book book) {
				BralelioMetadata metadata = book.getMetadata();
				return "loaded " + book.getTitle() + " by " + book.getAuthor() + ", last modified "
						+ metadata.getLastModifiedTime() + ", created by " + metadata.getCreatorId()
						+ ", ann may write: " + metadata.hasWriteAccess();
			}
		});
		waitForAnswer();

		// The callback receives a Boolean telling whether the service answered.
		client.pingService(new Printer<Boolean>() {
			String describe(Boolean alive) {
				return "ping: " + alive;
			}
		});
		waitForAnswer();
	}
}
