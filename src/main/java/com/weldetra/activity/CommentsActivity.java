/*
 * Lists and posts comments for one item whose kind and numeric id arrive as the "type" and "id"
 * intent extras. Both the GET of type/id/comments and the POST to type/comment send the stored
 * basic-auth credentials, and the activity finishes immediately when no user is logged in. While
 * loading, the list is hidden and a spinner plus a progress dialog are shown; jsonCallback maps
 * the reply into the comments field and rebuilds the adapter. A successful post clears the input
 * and reloads the whole list. Each CommentItem row shows the author's avatar and an HTML-escaped
 * "name: comment" line.
 */
package com.weldetra.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.core.data.mapper.CommentsMapper;
import com.weldetra.core.data.model.Comment;
import com.weldetra.core.data.model.Comments;
import com.weldetra.util.FontManager;
import com.weldetra.util.UrlUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class CommentsActivity extends Activity {

	private ListView list;
	private EditText input;
	/**
	 * Replaced on each successful load; the adapter reads it directly, so it must be set before
	 * buildList runs.
	 */
	private Comments comments;
	private AQuery aq;
	private Button submitBtn;

	/**
	 * Holds whichever dialog was shown last; loadComments and submit each replace it, and both
	 * callbacks dismiss the current one.
	 */
	private ProgressDialog progressBar;
	
	private int id;
	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When this branch finishes the activity, no view or AQuery field is ever set.
		if (!SwitchApplication.isLogged()) {
			finish();
		} else {
			setContentView(R.layout.activity_comments);

			FontManager.overrideFonts(this, findViewById(R.id.main));

			list = (ListView) findViewById(R.id.comments_list);

			input = (EditText) findViewById(R.id.comments_field);

			submitBtn = (Button) findViewById(R.id.comments_submit);

			aq = new AQuery(this);

			type = getIntent().getStringExtra("type");
			// Defaults to 0 when the extra is missing, and that 0 then goes into the request
			// paths.
			id = getIntent().getIntExtra("id", 0);

			findViewById(R.id.btn_back)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							finish();
						}
					});

			loadComments();

			submitBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					submit();
				}
			});

		}
	}

	private void loadComments() {

		// The reply is delivered by method name to jsonCallback. For example, type "spot" and id
		// 12 give the path "spot/12/comments", which UrlUtil resolves to a full URL.
		aq.auth(SwitchApplication.getBasicAuth()).ajax(
				UrlUtil.getAbsoluteUrl(type + "/" + id + "/comments"),
				JSONObject.class, this, "jsonCallback");

		list.setVisibility(View.INVISIBLE);
		findViewById(R.id.progress).setVisibility(View.VISIBLE);

		progressBar = new ProgressDialog(this);
		progressBar.setCancelable(true);
		progressBar.setMessage(getString(R.string.progress_loading));
		progressBar.show();
	}

	private void submit() {

		// Input shorter than two characters is ignored without any feedback.
		if (input.getText().length() < 2)
			return;

		JSONObject jsonCheck = new JSONObject();
		try {
			// The key is derived from type: type "spot" gives the key "spotId".
			jsonCheck.put(type + "Id", id);
			jsonCheck.put("comment", input.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		StringEntity entity = null;
		try {
			entity = new StringEntity(jsonCheck.toString(),
					HTTP.UTF_8);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// If the entity could not be built, nothing is sent and no dialog appears.
		if (entity != null) {
			Map<String, Object> params = new HashMap<String, Object>();
			// The "%entity" key tells AQuery to send this entity as the raw request body instead
			// of form fields.
			params.put("%entity", entity);
			AjaxCallback<String> cb = new AjaxCallback<String>() {
				@Override
				public void callback(String url, String object, AjaxStatus status) {
					progressBar.dismiss();
					// On any status other than 200 the typed text is kept, so the user can send it
					// again.
					if (status.getCode() == 200) {
						input.setText("");
						// On success the list is reloaded from the server instead of having the
						// new comment appended locally.
						loadComments();
					} else {
						Toast.makeText( getApplicationContext(), getString( R.string.toast_error_try_again ),
								1000 ).show();
					}

				}
			};
			cb.url(UrlUtil.getAbsoluteUrl(type + "/comment"))
					.type(String.class);
			cb.auth(SwitchApplication.getBasicAuth());
			cb.params(params);
			cb.header(HTTP.CONTENT_TYPE, "application/json");
			aq.ajax(cb);

			// The request is already queued here; the callback runs later and dismisses the dialog
			// created on this line.
			progressBar = new ProgressDialog(this);
			progressBar.setCancelable(true);
			progressBar.setMessage(getString(R.string.progress_sending));
			progressBar.show();

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

		}

	}

	/**
	 * When json is null, as on a failed request, the list stays invisible from loadComments, but
	 * the dialog and spinner are still removed.
	 */
	public void jsonCallback(String url, JSONObject json, AjaxStatus status)
			throws JSONException {
		if (json != null) {
			comments = CommentsMapper.mapResult(json);
			list.setVisibility(View.VISIBLE);
			buildList();
		}
		progressBar.dismiss();
		findViewById(R.id.progress).setVisibility(View.GONE);

	}

	private void buildList() {

		// A new adapter is created on each load. Recycled convertViews are always CommentItems
		// because this adapter creates no other row type, and every row reports id 0.
		list.setAdapter(new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View ret;

				if (convertView == null) {
					ret = new CommentItem(CommentsActivity.this);
				} else {
					ret = convertView;
				}

				((CommentItem) ret).setData(comments.getComments()[position]);
				return ret;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return comments.getComments()[position];
			}

			@Override
			public int getCount() {
				return comments.getComments().length;
			}
		});

	}

	/**
	 * Inflates the row layout into itself and applies fonts once at construction, so a recycled
	 * row only rebinds its data in setData.
	 */
	class CommentItem extends RelativeLayout {

		private ImageView avatar;
		private TextView text;
		private TextView date;

		private AQuery aq = new AQuery(this);

		public CommentItem(Context context) {
			super(context);
			init();
		}

		private void init() {
			inflate(getContext(), R.layout.spots_comments_item, this);
			FontManager.overrideFonts(getContext(), this);

			avatar = (ImageView) findViewById(R.id.comment_avatar);
			text = (TextView) findViewById(R.id.comment_text);
		}

		public void setData(Comment comment) {
			aq.id(avatar).image(UrlUtil.getAbsoluteMediaUrl(comment.getUserThumb()));
			// Both parts are escaped before the bold wrapper is added, so markup in names or
			// comments shows as plain text; a comment "a<b" is displayed literally as "a<b".
			text.setText(Html.fromHtml("<b>" + htmlText(comment.getUserName()) + "</b>: "
					+ htmlText(comment.getComment())));

		}

		/**
		 * A null value is rendered as the literal word "null".
		 */
		private String htmlText(String value) {
			return value == null ? "null" : TextUtils.htmlEncode(value);

		}

	}
}
