package com.ralrerio.stub;

import static com.ralrerio.stub.ServiceStub.b;
import static com.ralrerio.stub.ServiceStub.n;
import static com.ralrerio.stub.ServiceStub.s;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * DetailsCalls: stand-in (not the real service) for the calls of a post's details and comments.
 *
 * State: the posts are HomeCalls' "newsfeeds" list (seed stubs/service-seed-home.json); their
 * comments are "newsfeedComments" (seed stubs/service-seed-details.json): {commentId, newsfeedId,
 * customerId, comment, createTime, [commentedId], [isDelete]}; names and avatars come from the
 * accounts, else from the posts the user wrote.
 *
 * - newsfeed/get {newsfeedId}: the post as newsfeed/list gives it (isThumbup the caller's own like).
 * - newsfeedComment/list {newsfeedId, direction 1|-1, startId, endId, pageSize}: the post's comments
 *   that are not deleted, newest first; direction 1 the newest page, -1 the page older than endId.
 * - newsfeedComment/add {newsfeedId, comment, [commentedId]}: stores it, raises the post's
 *   commentCount, writes a message (MeCalls.notify) to the post's author (11) or, for a reply, to
 *   the replied user (13); answers item {newsfeedComment, newsfeed}.
 * - newsfeedComment/delete {commentId}: only the author's own; marks isDelete, lowers the count;
 *   answers item {newsfeedComment, newsfeed}.
 * Each change moves the post's updateTime.
 */
final class DetailsCalls {

	private DetailsCalls() {
	}

	static void register(final ServiceStub stub) {
		stub.route("newsfeed/get", true, call -> newsfeedGet(stub, call));
		stub.route("newsfeedComment/list", true, call -> commentList(stub, call));
		stub.route("newsfeedComment/add", true, call -> commentAdd(stub, call));
		stub.route("newsfeedComment/delete", true, call -> commentDelete(stub, call));
	}

	private static JsonObject livePost(ServiceStub stub, String newsfeedId) {
		JsonObject post = stub.find("newsfeeds", "newsfeedId", newsfeedId);
		return post == null || b(post, "isDelete") ? null : post;
	}

	/** The post as the app reads it. */
	private static JsonObject postRow(ServiceStub stub, JsonObject post, String me) {
		JsonObject row = post.deepCopy();
		for (String key : HomeCalls.FIELDS) {
			if (!row.has(key)) row.addProperty(key, "");
		}
		row.addProperty("isDelete", b(row, "isDelete"));
		row.addProperty("commentCount", n(row, "commentCount"));
		row.addProperty("thumbupCount", n(row, "thumbupCount"));
		boolean liked = false;
		for (JsonElement e : stub.list("thumbups")) {
			JsonObject t = e.getAsJsonObject();
			liked |= s(post, "newsfeedId").equals(s(t, "newsfeedId")) && me.equals(s(t, "customerId"));
		}
		row.addProperty("isThumbup", liked);
		return row;
	}

	/** nickName and avator of a user: the account's, else those of a post the user wrote. */
	private static String[] user(ServiceStub stub, String customerId) {
		JsonObject a = stub.accountById(customerId);
		if (a != null) return new String[] { s(a, "nickName"), s(a, "avator") };
		JsonObject p = stub.find("newsfeeds", "publishUserId", customerId);
		return new String[] { s(p, "publishNickName"), s(p, "avator") };
	}

	/** A comment as the app reads it (both name forms the comment cell and the screens read). */
	private static JsonObject commentRow(ServiceStub stub, JsonObject c) {
		JsonObject row = new JsonObject();
		String[] u = user(stub, s(c, "customerId"));
		row.addProperty("commentId", s(c, "commentId"));
		row.addProperty("newsfeedId", s(c, "newsfeedId"));
		row.addProperty("customerId", s(c, "customerId"));
		row.addProperty("commentUserId", s(c, "customerId"));
		row.addProperty("nickName", u[0]);
		row.addProperty("commentNickName", u[0]);
		row.addProperty("avator", u[1]);
		row.addProperty("comment", s(c, "comment"));
		row.addProperty("picUrl", s(c, "picUrl"));
		row.addProperty("createTime", s(c, "createTime"));
		row.addProperty("isDelete", b(c, "isDelete"));
		JsonObject replied = stub.find("newsfeedComments", "commentId", s(c, "commentedId"));
		if (replied != null) {
			row.addProperty("commentedId", s(replied, "commentId"));
			row.addProperty("commentedUserId", s(replied, "customerId"));
			row.addProperty("commentedNickName", user(stub, s(replied, "customerId"))[0]);
		}
		return row;
	}

	static JsonObject newsfeedGet(ServiceStub stub, ServiceStub.Call call) {
		JsonObject post = livePost(stub, call.param("newsfeedId"));
		if (post == null) {
			return ServiceStub.error(1, "该动态不存在或已删除");
		}
		return ServiceStub.ok(postRow(stub, post, s(call.customer, "customerId")), null);
	}

	static JsonObject commentList(ServiceStub stub, ServiceStub.Call call) {
		String newsfeedId = call.param("newsfeedId");
		if (livePost(stub, newsfeedId) == null) {
			return ServiceStub.error(1, "该动态不存在或已删除");
		}
		int pageSize = call.param("pageSize") == null ? 20 : Integer.parseInt(call.param("pageSize"));
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonElement e : stub.list("newsfeedComments")) {
			JsonObject c = e.getAsJsonObject();
			if (newsfeedId.equals(s(c, "newsfeedId")) && !b(c, "isDelete")) rows.add(0, c);
		}
		// newest first; stored order breaks ties (later stored = newer)
		rows.sort((x, y) -> s(y, "createTime").compareTo(s(x, "createTime")));
		int from = 0;
		if ("-1".equals(call.param("direction"))) {
			from = rows.size();
			for (int i = 0; i < rows.size(); i++) {
				if (s(rows.get(i), "commentId").equals(call.param("endId"))) {
					from = i + 1;
					break;
				}
			}
		}
		JsonArray items = new JsonArray();
		for (int i = from; i < rows.size() && items.size() < pageSize; i++) {
			items.add(commentRow(stub, rows.get(i)));
		}
		return ServiceStub.ok(null, items);
	}

	static JsonObject commentAdd(ServiceStub stub, ServiceStub.Call call) {
		JsonObject post = livePost(stub, call.param("newsfeedId"));
		if (post == null) {
			return ServiceStub.error(1, "该动态不存在或已删除");
		}
		String text = call.param("comment");
		if (text == null || text.trim().length() == 0) {
			return ServiceStub.error(1, "评论内容不能为空");
		}
		if (text.codePointCount(0, text.length()) > 300) {
			return ServiceStub.error(1, "评论不能超过300字");
		}
		JsonObject replied = null;
		String commentedId = call.param("commentedId");
		if (commentedId != null && commentedId.length() > 0) {
			replied = stub.find("newsfeedComments", "commentId", commentedId);
			if (replied == null || b(replied, "isDelete") || !s(replied, "newsfeedId").equals(s(post, "newsfeedId"))) {
				return ServiceStub.error(1, "回复的评论不存在或已删除");
			}
		}
		String me = s(call.customer, "customerId");
		JsonArray comments = stub.list("newsfeedComments");
		JsonObject c = new JsonObject();
		c.addProperty("commentId", "NC" + ServiceStub.now() + comments.size());
		c.addProperty("newsfeedId", s(post, "newsfeedId"));
		c.addProperty("customerId", me);
		c.addProperty("comment", text);
		c.addProperty("createTime", ServiceStub.now());
		if (replied != null) c.addProperty("commentedId", commentedId);
		c.addProperty("isDelete", false);
		comments.add(c);
		post.addProperty("commentCount", n(post, "commentCount") + 1);
		post.addProperty("updateTime", ServiceStub.now());
		if (replied != null) {
			MeCalls.notify(stub, s(replied, "customerId"), call.customer, "13", s(post, "newsfeedId"), text);
		} else {
			MeCalls.notify(stub, s(post, "publishUserId"), call.customer, "11", s(post, "newsfeedId"), text);
		}
		JsonObject item = new JsonObject();
		item.add("newsfeedComment", commentRow(stub, c));
		item.add("newsfeed", postRow(stub, post, me));
		return ServiceStub.ok(item, null);
	}

	static JsonObject commentDelete(ServiceStub stub, ServiceStub.Call call) {
		JsonObject c = stub.find("newsfeedComments", "commentId", call.param("commentId"));
		if (c == null || b(c, "isDelete")) {
			return ServiceStub.error(1, "评论不存在或已删除");
		}
		String me = s(call.customer, "customerId");
		if (!me.equals(s(c, "customerId"))) {
			return ServiceStub.error(1, "只能删除自己的评论");
		}
		c.addProperty("isDelete", true);
		JsonObject item = new JsonObject();
		item.add("newsfeedComment", commentRow(stub, c));
		JsonObject post = stub.find("newsfeeds", "newsfeedId", s(c, "newsfeedId"));
		if (post != null) {
			post.addProperty("commentCount", Math.max(0, n(post, "commentCount") - 1));
			post.addProperty("updateTime", ServiceStub.now());
			item.add("newsfeed", postRow(stub, post, me));
		}
		return ServiceStub.ok(item, null);
	}
}
