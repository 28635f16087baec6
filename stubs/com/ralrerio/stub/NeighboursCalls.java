package com.ralrerio.stub;

import static com.ralrerio.stub.ServiceStub.b;
import static com.ralrerio.stub.ServiceStub.n;
import static com.ralrerio.stub.ServiceStub.s;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * NeighboursCalls: stand-in (not the real service) for the calls of neighbourhood invitations
 * ("activity", 邻里邀约) and help requests ("favour", 帮忙), for runs and tests.
 *
 * State (seed stubs/service-seed-neighbours.json):
 * - "activities": {activityId, customerId (organiser), nickName, avator, commId, title, address,
 *   activityTime (17 digits), content, picUrl, particLimit, partictCount, attendees [customerId],
 *   commentCount, activityStatus ("1" open, "2" finished), isHot, createTime, updateTime, isDelete}
 * - "activityComments" / "favourComments": {commentId, activityId | favourId, customerId,
 *   commentUserId, nickName, commentNickName, avator, comment, picUrl, isPrivate (favour only),
 *   createTime, isDelete}
 * - "favours" (shared with PublishCalls' favour/add): {favourId, customerId, nickName, avator,
 *   commId, content, picUrl, commentCount, createTime, updateTime, isDelete}
 * - the feed rows of both ("newsfeeds", category 2 / 3, objId = the id) follow their counts.
 *
 * Lists are the estate's (commId, else the caller's default property's), newest first; direction
 * 1 gives the newest page, -1 the page older than endId; deleted rows come back isDelete:true.
 * activity/list with partictCustomerId lists the invitations that user organised or joined;
 * favour/list with commentCustomerId the requests that user published or commented on.
 * An activity row tells the caller isPartict / isAttend (joined) and isExpired (time passed).
 * A private help comment is shown only to the request's author and the commenter.
 * A comment on someone else's invitation / request writes a message to its author
 * (MeCalls.notify, types 22 / 3); joining writes type 21.
 */
public class NeighboursCalls {

	private final ServiceStub stub;

	private NeighboursCalls(ServiceStub stub) {
		this.stub = stub;
	}

	static void register(ServiceStub stub) {
		NeighboursCalls c = new NeighboursCalls(stub);
		stub.route("activity/list", true, c::activityList);
		stub.route("activity/add", true, c::activityAdd);
		stub.route("activity/get", true, c::activityGet);
		stub.route("activity/attend/add", true, c::attendAdd);
		stub.route("activity/attend/delete", true, c::attendDelete);
		stub.route("activity/done", true, c::activityDone);
		stub.route("activity/comment/list", true, c::activityCommentList);
		stub.route("activity/comment/add", true, c::activityCommentAdd);
		stub.route("activity/comment/delete", true, c::activityCommentDelete);
		stub.route("favour/list", true, c::favourList);
		stub.route("favour/get", true, c::favourGet);
		stub.route("favour/comment/list", true, c::favourCommentList);
		stub.route("favour/comment/add", true, c::favourCommentAdd);
		stub.route("favour/comment/delete", true, c::favourCommentDelete);
	}

	// ------------------------------------------------------------------ helpers

	private static String me(ServiceStub.Call call) {
		return s(call.customer, "customerId");
	}

	private int pageSize(ServiceStub.Call call) {
		try {
			return Integer.parseInt(call.param("pageSize"));
		} catch (Exception e) {
			return 20;
		}
	}

	/** Rows of a list that pass the filter, newest first, one page as direction / endId ask. */
	private List<JsonObject> page(ServiceStub.Call call, String listName, String idKey, Predicate<JsonObject> keep) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonElement e : stub.list(listName)) {
			if (keep.test(e.getAsJsonObject())) rows.add(e.getAsJsonObject());
		}
		Collections.sort(rows, (x, y) -> s(y, "createTime").compareTo(s(x, "createTime")));
		int from = 0;
		if ("-1".equals(call.param("direction"))) {
			from = rows.size();
			for (int i = 0; i < rows.size(); i++) {
				if (s(rows.get(i), idKey).equals(call.param("endId"))) {
					from = i + 1;
					break;
				}
			}
		}
		int size = pageSize(call);
		return rows.subList(from, Math.min(rows.size(), from + size));
	}

	private long nextId(String listName, String key, String prefix) {
		long max = 0;
		for (JsonElement e : stub.list(listName)) {
			try {
				max = Math.max(max, Long.parseLong(s(e.getAsJsonObject(), key).replace(prefix, "")));
			} catch (NumberFormatException ignored) {
				// ids of another form don't take part
			}
		}
		return max + 1;
	}

	/** The feed rows (newsfeeds) made for an invitation or a request. */
	private List<JsonObject> feedRows(String objId) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonElement e : stub.list("newsfeeds")) {
			if (objId.equals(s(e.getAsJsonObject(), "objId"))) rows.add(e.getAsJsonObject());
		}
		return rows;
	}

	private static JsonObject item(String key1, JsonObject v1, String key2, JsonObject v2) {
		JsonObject item = new JsonObject();
		item.add(key1, v1);
		item.add(key2, v2);
		return item;
	}

	private JsonObject comment(ServiceStub.Call call, String listName, String ownerKey, String ownerId) {
		String time = ServiceStub.now();
		JsonObject c = new JsonObject();
		c.addProperty("commentId", String.valueOf(nextId(listName, "commentId", "")));
		c.addProperty(ownerKey, ownerId);
		c.addProperty("customerId", me(call));
		c.addProperty("commentUserId", me(call));
		c.addProperty("nickName", s(call.customer, "nickName"));
		c.addProperty("commentNickName", s(call.customer, "nickName"));
		c.addProperty("avator", s(call.customer, "avator"));
		c.addProperty("comment", call.param("comment") == null ? "" : call.param("comment"));
		String pic = call.param("picUrl");
		c.addProperty("picUrl", pic == null ? "" : pic);
		c.addProperty("createTime", time);
		c.addProperty("isDelete", false);
		return c;
	}

	private static JsonObject checkedComment(ServiceStub.Call call) {
		String text = call.param("comment");
		if (text == null || text.trim().length() == 0) {
			return ServiceStub.error(1, "评论内容不能为空");
		}
		if (text.codePointCount(0, text.length()) > 300) {
			return ServiceStub.error(1, "评论不能超过300字");
		}
		return null;
	}

	private static JsonObject commentRow(JsonObject c) {
		JsonObject row = c.deepCopy();
		row.addProperty("isDelete", b(c, "isDelete"));
		return row;
	}

	// ------------------------------------------------------------------ activities

	private JsonObject activity(String activityId) {
		return stub.find("activities", "activityId", activityId);
	}

	private static boolean attended(JsonObject a, String customerId) {
		if (a.has("attendees")) {
			for (JsonElement e : a.getAsJsonArray("attendees")) {
				if (e.getAsString().equals(customerId)) return true;
			}
		}
		return false;
	}

	private static boolean expired(JsonObject a) {
		return s(a, "activityTime").compareTo(ServiceStub.now()) < 0;
	}

	/** An activity as the caller sees it. */
	private static JsonObject activityRow(JsonObject a, String me) {
		JsonObject row = a.deepCopy();
		row.remove("attendees");
		boolean joined = attended(a, me);
		row.addProperty("partictCount", n(a, "partictCount"));
		row.addProperty("particLimit", n(a, "particLimit"));
		row.addProperty("commentCount", n(a, "commentCount"));
		row.addProperty("activityStatus", s(a, "activityStatus").length() == 0 ? "1" : s(a, "activityStatus"));
		row.addProperty("isPartict", joined);
		row.addProperty("isAttend", joined);
		row.addProperty("isExpired", expired(a));
		row.addProperty("isHot", b(a, "isHot"));
		row.addProperty("isDelete", b(a, "isDelete"));
		return row;
	}

	/** Keeps the invitation's feed rows in step: objVal4 count, objVal6 status, comments. */
	private void touch(JsonObject a) {
		String time = ServiceStub.now();
		a.addProperty("updateTime", time);
		for (JsonObject feed : feedRows(s(a, "activityId"))) {
			feed.addProperty("objVal4", n(a, "partictCount"));
			feed.addProperty("objVal6", s(a, "activityStatus"));
			feed.addProperty("commentCount", n(a, "commentCount"));
			feed.addProperty("updateTime", time);
		}
	}

	/** activity/list {commId, direction, startId, endId, pageSize, [partictCustomerId]} */
	JsonObject activityList(ServiceStub.Call call) {
		String commId = stub.commId(call);
		String partict = call.param("partictCustomerId");
		boolean mine = partict != null && partict.length() > 0;
		JsonArray items = new JsonArray();
		for (JsonObject a : page(call, "activities", "activityId", a -> commId.equals(s(a, "commId"))
				&& (!mine || partict.equals(s(a, "customerId")) || attended(a, partict)))) {
			items.add(activityRow(a, me(call)));
		}
		return ServiceStub.ok(null, items);
	}

	/**
	 * activity/add {commId, title, address, activityTime yyyyMMddHHmm00000, content, picUrl,
	 * particLimit}: item = the activity plus item.newsfeed, its feed row (category "2").
	 */
	JsonObject activityAdd(ServiceStub.Call call) {
		String title = call.param("title") == null ? "" : call.param("title").trim();
		String address = call.param("address") == null ? "" : call.param("address").trim();
		String content = call.param("content") == null ? "" : call.param("content").trim();
		String time = call.param("activityTime") == null ? "" : call.param("activityTime");
		int limit;
		try {
			limit = Integer.parseInt(call.param("particLimit"));
		} catch (Exception e) {
			limit = 0;
		}
		if (title.length() == 0 || address.length() == 0 || content.length() == 0) {
			return ServiceStub.error(1, "请填写完整的活动信息");
		}
		if (!time.matches("\\d{17}")) {
			return ServiceStub.error(1, "活动时间格式不正确");
		}
		if (limit < 1) {
			return ServiceStub.error(1, "人数限制至少为1人");
		}
		String commId = stub.commId(call);
		String now = ServiceStub.now();
		JsonObject a = new JsonObject();
		String activityId = "A" + nextId("activities", "activityId", "A");
		a.addProperty("activityId", activityId);
		a.addProperty("customerId", me(call));
		a.addProperty("nickName", s(call.customer, "nickName"));
		a.addProperty("avator", s(call.customer, "avator"));
		a.addProperty("commId", commId);
		a.addProperty("title", title);
		a.addProperty("address", address);
		a.addProperty("activityTime", time);
		a.addProperty("content", content);
		a.addProperty("picUrl", call.param("picUrl") == null ? "" : call.param("picUrl"));
		a.addProperty("particLimit", limit);
		a.addProperty("partictCount", 0);
		a.add("attendees", new JsonArray());
		a.addProperty("commentCount", 0);
		a.addProperty("activityStatus", "1");
		a.addProperty("isHot", false);
		a.addProperty("createTime", now);
		a.addProperty("updateTime", now);
		a.addProperty("isDelete", false);
		stub.list("activities").add(a);

		JsonObject feed = new JsonObject();
		feed.addProperty("newsfeedId", String.valueOf(nextId("newsfeeds", "newsfeedId", "")));
		feed.addProperty("publishUserId", me(call));
		feed.addProperty("publishNickName", s(call.customer, "nickName"));
		feed.addProperty("objId", activityId);
		feed.addProperty("avator", s(call.customer, "avator"));
		feed.addProperty("content", content);
		feed.addProperty("picUrl", "");
		feed.addProperty("category", "2");
		feed.addProperty("categoryColor", "");
		feed.addProperty("commId", commId);
		feed.addProperty("commentCount", 0);
		feed.addProperty("thumbupCount", 0);
		feed.addProperty("createTime", now);
		feed.addProperty("updateTime", now);
		feed.addProperty("isDelete", false);
		feed.addProperty("isThumbup", false);
		feed.addProperty("objVal1", title);
		feed.addProperty("objVal2", time);
		feed.addProperty("objVal3", address);
		feed.addProperty("objVal4", 0);
		feed.addProperty("objVal5", false);
		feed.addProperty("objVal6", "1");
		feed.addProperty("objVal7", limit);
		feed.addProperty("objVal8", false);
		stub.list("newsfeeds").add(feed);

		JsonObject item = activityRow(a, me(call));
		item.add("newsfeed", feed.deepCopy());
		return ServiceStub.ok(item, null);
	}

	private JsonObject liveActivity(ServiceStub.Call call) {
		JsonObject a = activity(call.param("activityId"));
		return a == null || b(a, "isDelete") ? null : a;
	}

	/** activity/get {activityId} */
	JsonObject activityGet(ServiceStub.Call call) {
		JsonObject a = liveActivity(call);
		if (a == null) return ServiceStub.error(1, "该活动不存在或已删除");
		return ServiceStub.ok(activityRow(a, me(call)), null);
	}

	/** activity/attend/add {activityId}: refused when finished, expired, own or full. */
	JsonObject attendAdd(ServiceStub.Call call) {
		JsonObject a = liveActivity(call);
		if (a == null) return ServiceStub.error(1, "该活动不存在或已删除");
		if ("2".equals(s(a, "activityStatus")) || expired(a)) return ServiceStub.error(1, "活动已结束");
		if (me(call).equals(s(a, "customerId"))) return ServiceStub.error(1, "不能报名自己发起的活动");
		if (attended(a, me(call))) return ServiceStub.error(1, "您已报名该活动");
		if (n(a, "partictCount") >= n(a, "particLimit")) return ServiceStub.error(1, "报名人数已满");
		if (!a.has("attendees")) a.add("attendees", new JsonArray());
		a.getAsJsonArray("attendees").add(me(call));
		a.addProperty("partictCount", n(a, "partictCount") + 1);
		touch(a);
		MeCalls.notify(stub, s(a, "customerId"), call.customer, "21", s(a, "activityId"), s(a, "title"));
		return ServiceStub.ok(activityRow(a, me(call)), null);
	}

	/** activity/attend/delete {activityId} */
	JsonObject attendDelete(ServiceStub.Call call) {
		JsonObject a = liveActivity(call);
		if (a == null) return ServiceStub.error(1, "该活动不存在或已删除");
		if (!attended(a, me(call))) return ServiceStub.error(1, "您未报名该活动");
		JsonArray attendees = a.getAsJsonArray("attendees");
		for (int i = 0; i < attendees.size(); i++) {
			if (attendees.get(i).getAsString().equals(me(call))) {
				attendees.remove(i);
				break;
			}
		}
		a.addProperty("partictCount", Math.max(0, n(a, "partictCount") - 1));
		touch(a);
		return ServiceStub.ok(activityRow(a, me(call)), null);
	}

	/** activity/done {activityId}: only the organiser's. */
	JsonObject activityDone(ServiceStub.Call call) {
		JsonObject a = liveActivity(call);
		if (a == null) return ServiceStub.error(1, "该活动不存在或已删除");
		if (!me(call).equals(s(a, "customerId"))) return ServiceStub.error(1, "只有发起人才能结束活动");
		a.addProperty("activityStatus", "2");
		touch(a);
		return ServiceStub.ok(activityRow(a, me(call)), null);
	}

	/** activity/comment/list {activityId, direction, startId, endId, pageSize} */
	JsonObject activityCommentList(ServiceStub.Call call) {
		String id = call.param("activityId");
		JsonArray items = new JsonArray();
		for (JsonObject c : page(call, "activityComments", "commentId", c -> s(c, "activityId").equals(id))) {
			items.add(commentRow(c));
		}
		return ServiceStub.ok(null, items);
	}

	/** activity/comment/add {activityId, comment}: item {activityComment, activity} */
	JsonObject activityCommentAdd(ServiceStub.Call call) {
		JsonObject a = liveActivity(call);
		if (a == null) return ServiceStub.error(1, "该活动不存在或已删除");
		JsonObject bad = checkedComment(call);
		if (bad != null) return bad;
		JsonObject c = comment(call, "activityComments", "activityId", s(a, "activityId"));
		stub.list("activityComments").add(c);
		a.addProperty("commentCount", n(a, "commentCount") + 1);
		touch(a);
		MeCalls.notify(stub, s(a, "customerId"), call.customer, "22", s(a, "activityId"), s(c, "comment"));
		return ServiceStub.ok(item("activityComment", commentRow(c), "activity", activityRow(a, me(call))), null);
	}

	/** activity/comment/delete {commentId}: only one's own. */
	JsonObject activityCommentDelete(ServiceStub.Call call) {
		JsonObject c = stub.find("activityComments", "commentId", call.param("commentId"));
		if (c == null || b(c, "isDelete")) return ServiceStub.error(1, "该评论不存在或已删除");
		if (!me(call).equals(s(c, "customerId"))) return ServiceStub.error(1, "只能删除自己的评论");
		c.addProperty("isDelete", true);
		JsonObject a = activity(s(c, "activityId"));
		a.addProperty("commentCount", Math.max(0, n(a, "commentCount") - 1));
		touch(a);
		return ServiceStub.ok(item("activityComment", commentRow(c), "activity", activityRow(a, me(call))), null);
	}

	// ------------------------------------------------------------------ favours (help requests)

	private static JsonObject favourRow(JsonObject f) {
		JsonObject row = f.deepCopy();
		row.addProperty("commentCount", n(f, "commentCount"));
		row.addProperty("isDelete", b(f, "isDelete"));
		return row;
	}

	private JsonObject liveFavour(ServiceStub.Call call) {
		JsonObject f = stub.find("favours", "favourId", call.param("favourId"));
		return f == null || b(f, "isDelete") ? null : f;
	}

	private boolean commentedOn(JsonObject f, String customerId) {
		for (JsonElement e : stub.list("favourComments")) {
			JsonObject c = e.getAsJsonObject();
			if (s(c, "favourId").equals(s(f, "favourId")) && s(c, "customerId").equals(customerId) && !b(c, "isDelete")) {
				return true;
			}
		}
		return false;
	}

	private void touchFavour(JsonObject f) {
		String time = ServiceStub.now();
		f.addProperty("updateTime", time);
		for (JsonObject feed : feedRows(s(f, "favourId"))) {
			feed.addProperty("commentCount", n(f, "commentCount"));
			feed.addProperty("updateTime", time);
		}
	}

	/** favour/list {commId, direction, startId, endId, pageSize, [commentCustomerId]} */
	JsonObject favourList(ServiceStub.Call call) {
		String commId = stub.commId(call);
		String who = call.param("commentCustomerId");
		boolean mine = who != null && who.length() > 0;
		JsonArray items = new JsonArray();
		for (JsonObject f : page(call, "favours", "favourId", f -> commId.equals(s(f, "commId"))
				&& (!mine || who.equals(s(f, "customerId")) || commentedOn(f, who)))) {
			items.add(favourRow(f));
		}
		return ServiceStub.ok(null, items);
	}

	/** favour/get {favourId} */
	JsonObject favourGet(ServiceStub.Call call) {
		JsonObject f = liveFavour(call);
		if (f == null) return ServiceStub.error(1, "该求助不存在或已删除");
		return ServiceStub.ok(favourRow(f), null);
	}

	/** favour/comment/list {favourId, direction, startId, endId, pageSize}: private ones to the two. */
	JsonObject favourCommentList(ServiceStub.Call call) {
		String id = call.param("favourId");
		JsonObject f = stub.find("favours", "favourId", id);
		String author = s(f, "customerId");
		String me = me(call);
		JsonArray items = new JsonArray();
		for (JsonObject c : page(call, "favourComments", "commentId", c -> s(c, "favourId").equals(id)
				&& (!b(c, "isPrivate") || me.equals(author) || me.equals(s(c, "customerId"))))) {
			items.add(commentRow(c));
		}
		return ServiceStub.ok(null, items);
	}

	/** favour/comment/add {favourId, comment, isPrivate, picUrl}: item {favourComment, favour} */
	JsonObject favourCommentAdd(ServiceStub.Call call) {
		JsonObject f = liveFavour(call);
		if (f == null) return ServiceStub.error(1, "该求助不存在或已删除");
		JsonObject bad = checkedComment(call);
		if (bad != null) return bad;
		JsonObject c = comment(call, "favourComments", "favourId", s(f, "favourId"));
		c.addProperty("isPrivate", "true".equals(call.param("isPrivate")));
		stub.list("favourComments").add(c);
		f.addProperty("commentCount", n(f, "commentCount") + 1);
		touchFavour(f);
		MeCalls.notify(stub, s(f, "customerId"), call.customer, "3", s(f, "favourId"), s(c, "comment"));
		return ServiceStub.ok(item("favourComment", commentRow(c), "favour", favourRow(f)), null);
	}

	/** favour/comment/delete {commentId}: only one's own. */
	JsonObject favourCommentDelete(ServiceStub.Call call) {
		JsonObject c = stub.find("favourComments", "commentId", call.param("commentId"));
		if (c == null || b(c, "isDelete")) return ServiceStub.error(1, "该评论不存在或已删除");
		if (!me(call).equals(s(c, "customerId"))) return ServiceStub.error(1, "只能删除自己的评论");
		c.addProperty("isDelete", true);
		JsonObject f = stub.find("favours", "favourId", s(c, "favourId"));
		f.addProperty("commentCount", Math.max(0, n(f, "commentCount") - 1));
		touchFavour(f);
		return ServiceStub.ok(item("favourComment", commentRow(c), "favour", favourRow(f)), null);
	}
}
