/*
 * Tests CommentsActivity directly, building it with type and id extras instead of navigating to
 * it, after storing a session for its requests. open waits until the first rows are laid out. send
 * types into the comment field, found under the root view R.id.main, and presses submit. The tests
 * cover listing, posting, the local length check, a backend refusal and a failed send.
 */
package com.weldetra.comments;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldetra.AppRun;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.activity.CommentsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import start.Host;

/** CommentsActivity: the list of a spot's, photo's or video's comments, and sending one. */
public class CommentsTest extends AppRun {

	private CommentsActivity open(String type, int id) {
		// The session must be stored before the activity is built, because the tests expect rows
		// to load right after setup.
		SwitchApplication.setAuth("ana@spots.example", "ana12345", 1);
		CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class,
				new Intent().putExtra("type", type).putExtra("id", id)).setup().get();
		// A child count above zero means rows are laid out, not only that the adapter has data.
		waitFor("comments", () -> list(comments).getChildCount() > 0);
		return comments;
	}

	private static ListView list(CommentsActivity comments) {
		return (ListView) comments.findViewById(R.id.comments_list);
	}

	private static void send(CommentsActivity comments, String text) {
		type(comments.findViewById(R.id.main), R.id.comments_field, text);
		comments.findViewById(R.id.comments_submit).performClick();
	}

	@Test
	public void aPhotosCommentsShowAvatarNameAndTextAndANewCommentIsPostedAndListed() {
		CommentsActivity comments = open("photo", 101);
		assertEquals(asList("Carla Dias: Nice one, Ana.", "Bruno Lima: Clean!"), Host.texts(list(comments)));
		waitFor("avatar", () -> ((ImageView) list(comments).getChildAt(0).findViewById(R.id.comment_avatar)).getDrawable() != null);

		send(comments, "Great shot");
		waitFor("new comment", () -> Host.texts(list(comments)).size() == 3);
		// A new comment is listed first, above the existing ones, and the field is cleared once it
		// is sent.
		assertEquals("Ana Souza: Great shot", Host.texts(list(comments)).get(0));
		assertEquals("", ((TextView) comments.findViewById(R.id.comments_field)).getText().toString());
	}

	@Test
	public void aCommentShorterThanTwoCharactersIsNotSentAndOneTheBackendRefusesShowsTheError() {
		CommentsActivity comments = open("video", 201);
		send(comments, "k");
		// Waits a full second on a condition that never holds, giving a wrongly sent one-character
		// comment time to appear.
		Host.waitFor(() -> false, 1000);
		// The refused text stays in the field and the list keeps its single row.
		assertEquals("k", ((TextView) comments.findViewById(R.id.comments_field)).getText().toString());
		assertEquals(1, list(comments).getCount());

		// Two characters pass the local check and reach the backend.
		send(comments, "ok");
		waitFor("sent", () -> list(comments).getCount() == 2);
		assertEquals("Ana Souza: ok", Host.texts(list(comments)).get(0));

		// Two spaces pass the local length check, but the backend refuses them, so the error toast
		// shows and the list stays at two.
		send(comments, "  ");
		waitForToast("Error. Try again.");
		assertEquals(2, list(comments).getCount());
	}

	@Test
	public void aCommentThatCannotBeSentShowsTheErrorAndStaysInTheField() {
		CommentsActivity comments = open("photo", 101);
		backend.stop();
		send(comments, "Great shot");
		waitForToast("Error. Try again.");
		// A failed send keeps the text in the field so it can be tried again.
		assertEquals("Great shot", ((TextView) comments.findViewById(R.id.comments_field)).getText().toString());
	}
}
